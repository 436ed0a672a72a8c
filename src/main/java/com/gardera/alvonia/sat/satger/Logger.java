package com.gardera.alvonia.sat.satger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The driver's log: each record is added, with its time, to the end of satger.log in the external
 * storage root.
 */
public class Logger {

    private static final String LOG_FILE = "satger.log";

    public static synchronized void addRecordToLog(String record) {
        File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + record + "\n");
        } catch (IOException e) {
            Log.e("SatGerLogger", "Unable to write the log: " + e.getMessage());
        }
    }
}
