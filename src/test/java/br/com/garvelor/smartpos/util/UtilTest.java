package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Util's rules that the statements and the fuellings rest on. */
public class UtilTest {

    /** A fuelling's "HH:mm:ss" is a time of day, today, whether it is now morning or afternoon. */
    @Test
    public void converteTimeLeAHoraDoDia() {
        TimeZone antes = TimeZone.getDefault();
        int horaUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        try {
            for (int agora : new int[]{3, 15}) {
                int fuso = Math.floorMod(agora - horaUtc + 11, 24) - 11;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", fuso)));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (String hora : new String[]{"08:05:00", "20:05:00"})
                    assertEquals(Util.FormatDateBD(new Date()) + " " + hora, f.format(Util.ConverteTime(hora)));
            }
        } finally {
            TimeZone.setDefault(antes);
        }
    }

    /** A payer's name that fits the receipt's 23 columns is printed whole; a longer one is cut. */
    @Test
    public void elipsizeCortaSoOQueNaoCabe() {
        assertEquals("ANA PAULA LIMA DA SILVA", Util.Elipsize("ANA PAULA LIMA DA SILVA", 23));
        assertEquals("ANA PAULA LIMA DA SI...", Util.Elipsize("ANA PAULA LIMA DA SILVA SOUZA", 23));
    }

    /** A receipt without the consumer's name reads "Consumidor não identificado", accent and all. */
    @Test
    public void elipsizeSemNomeDizConsumidorNaoIdentificado() {
        assertEquals("Consumidor não identificado", Util.Elipsize(null, 32));
    }

    @Test
    public void removerSpacoBrancoGuardaOTexto() {
        assertEquals("ABC123", Util.removerSpacoBranco(" ABC 12 3 "));
    }
}
