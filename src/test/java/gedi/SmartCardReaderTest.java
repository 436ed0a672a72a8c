/*
 * Tests SmartCardReader, built on NativeKms, against the wpos service that WposServiceStandIn
 * installs, whose userCard and sam fields decide which slots hold a card and with what ATR. setUp
 * reports a battery at 80 percent before each test. The tests cover resets and their ATRs, APDU
 * exchange after a reset, presence status, powering off, the error codes for absent cards and
 * unsupported slots, and the refusal at low battery. Failures are read as the GEDI_e_Ret code of
 * the GediException through failure().
 */
package gedi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Slot;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Status;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Type;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Voltage;
import br.com.alvonia.gedi.enums.GEDI_e_Ret;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.structs.GEDI_SMART_st_ResetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartCardReaderTest {
    private static final byte[] ATR = ByteUtil.fromHex("3B6500002063CB6A00");
    private static final byte[] SAM_ATR = ByteUtil.fromHex("3B1796");
    private static final GEDI_SMART_e_Voltage V = GEDI_SMART_e_Voltage.VOLTAGE_5V;

    private WposServiceStandIn wpos;
    private SmartCardReader reader;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        wpos = WposServiceStandIn.install(app);
        reader = new SmartCardReader(new NativeKms(app), app);
        // The reset and status tests need this level; at 5 the same calls fail with
        // POWER_NO_BATTERY.
        battery(app, 80);
    }

    private static void battery(Application app, int level) {
        // The broadcast gives the level over a scale of 100, and idling the main looper delivers
        // it to registered receivers before the caller continues.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the error code of the GediException the call throws, failing the test if it throws
     * none.
     */
    private static GEDI_e_Ret failure(Call call) {
        try {
            call.run();
        } catch (GediException e) {
            return e.getErrorCode();
        }
        fail("no GediException");
        return null;
    }

    private interface Call {
        void run() throws GediException;
    }

    @Test
    public void resetGivesTheAtrOfTheUserCardAndOfASam() throws GediException {
        wpos.userCard = ATR;
        wpos.sam1 = SAM_ATR;

        GEDI_SMART_st_ResetInfo info = reader.ResetEMV(GEDI_SMART_e_Slot.USER, V);
        assertArrayEquals(ATR, info.abATR);
        assertSame(GEDI_SMART_e_Type.T1, info.peCardType);
        // A warm reset of SAM_1 returns SAM_ATR with the byte 05 in front, not the ATR as stored.
        assertArrayEquals(ByteUtil.fromHex("053B1796"), reader.WarmResetEMV(GEDI_SMART_e_Slot.SAM_1, V).abATR);
    }

    @Test
    public void resetFailsWithoutACardOrOnAnUnsupportedSlot() {
        assertSame(GEDI_e_Ret.SMART_NOT_PRESENT, failure(() -> reader.ResetEMV(GEDI_SMART_e_Slot.USER, V)));
        // SAM_2 and SAM_3 give SMART_ERROR on reset even though PowerOff accepts SAM_2 in a later
        // test.
        assertSame(GEDI_e_Ret.SMART_ERROR, failure(() -> reader.ResetEMV(GEDI_SMART_e_Slot.SAM_2, V)));
        assertSame(GEDI_e_Ret.SMART_ERROR, failure(() -> reader.ResetEMV(GEDI_SMART_e_Slot.SAM_3, V)));
    }

    @Test
    public void selectIsAnsweredWithTheResponseFetchedByGetResponseAndItsWarning() throws GediException {
        wpos.userCard = ATR;
        // An APDU sent before any reset fails with COMM_ERROR, so the reset below is needed first.
        assertSame(GEDI_e_Ret.COMM_ERROR,
                failure(() -> reader.SendAPDU(GEDI_SMART_e_Slot.USER, ByteUtil.fromHex("0084000008"))));
        reader.ResetEMV(GEDI_SMART_e_Slot.USER, V);

        byte[] fci = reader.SendAPDU(GEDI_SMART_e_Slot.USER, ByteUtil.fromHex("00A4040007A0000000041010"));
        // The two trailing bytes of the expected answer are the status returned with the select's
        // data.
        assertEquals("6F0984" + "07A0000000041010" + "6283", ByteUtil.toHex(fci));
        assertEquals("6D00", ByteUtil.toHex(reader.SendAPDU(GEDI_SMART_e_Slot.USER, ByteUtil.fromHex("0084000008"))));
    }

    @Test
    public void statusTellsWhetherACardIsPresent() throws GediException {
        assertSame(GEDI_SMART_e_Status.ABSENT, reader.Status(GEDI_SMART_e_Slot.USER));
        assertSame(GEDI_SMART_e_Status.ABSENT, reader.Status(GEDI_SMART_e_Slot.SAM_1));
        wpos.userCard = ATR;
        wpos.sam1 = SAM_ATR;
        assertSame(GEDI_SMART_e_Status.PRESENT, reader.Status(GEDI_SMART_e_Slot.USER));
        assertSame(GEDI_SMART_e_Status.PRESENT, reader.Status(GEDI_SMART_e_Slot.SAM_1));
    }

    @Test
    public void powerOffClosesAPresentSamAndFailsOnAnUnsupportedSlot() throws GediException {
        wpos.sam2 = SAM_ATR;
        // Powering off SAM_2 succeeds once sam2 holds an ATR, with no reset first.
        reader.PowerOff(GEDI_SMART_e_Slot.SAM_2);
        assertSame(GEDI_e_Ret.SMART_ERROR, failure(() -> reader.PowerOff(GEDI_SMART_e_Slot.SAM_4)));
    }

    @Test
    public void aLowBatteryRefusesResetAndStatus() {
        wpos.userCard = ATR;
        // Lowering the battery to 5 after setUp's 80 makes both reset and Status fail with
        // POWER_NO_BATTERY, even with a card present.
        battery(RuntimeEnvironment.getApplication(), 5);
        assertSame(GEDI_e_Ret.POWER_NO_BATTERY, failure(() -> reader.ResetEMV(GEDI_SMART_e_Slot.USER, V)));
        assertSame(GEDI_e_Ret.POWER_NO_BATTERY, failure(() -> reader.Status(GEDI_SMART_e_Slot.USER)));
    }
}
