/*
 * Checks how GediException turns an int code into a GEDI_e_Ret constant, and how toString builds
 * its text from that code plus an optional message and an optional cause.
 */
package br.com.alvonia.gedi.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import br.com.alvonia.gedi.enums.GEDI_e_Ret;

import org.junit.Test;

public class GediExceptionTest {

    @Test
    public void intCodesBecomeTheirConstantAndAnyOtherCodeIsUnknown() {
        // 11301 and 11400 map to their named constants whether or not a message is passed. A code
        // that matches no constant falls back to UNKNOWN rather than failing.
        assertSame(GEDI_e_Ret.SMART_NOT_PRESENT, new GediException(11301, "m").getErrorCode());
        assertSame(GEDI_e_Ret.COMM_ERROR, new GediException(11400).getErrorCode());
        assertSame(GEDI_e_Ret.UNKNOWN, new GediException(0x5eed1e55, "remote").getErrorCode());
    }

    @Test
    public void textNamesTheCodeAndAddsMessageAndCauseOnlyWhenGiven() {
        // With no message and no cause, the text is only the name in parentheses. Code 11300
        // resolves to the same SMART_ERROR name, and a cause is printed with its own toString.
        assertEquals("GediException(SMART_ERROR)", new GediException(GEDI_e_Ret.SMART_ERROR).toString());
        assertEquals("GediException(SMART_ERROR); Message: Slot Not Supported",
                new GediException(11300, "Slot Not Supported").toString());
        assertEquals("GediException(POWER_NO_BATTERY); Cause: java.lang.IllegalStateException: low",
                new GediException(GEDI_e_Ret.POWER_NO_BATTERY, new IllegalStateException("low")).toString());
    }
}
