package net.solledor.geolib.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps a trace of the library's uploads: each line goes to the log and, with its time, to a file
 * in the temporary directory.
 */
public class Utils {

    private static final String TAG = "SolleDor";
    private static final String TRACE_FILE = "solledor_trace.txt";

    public static synchronized void write(String _line) {
        Log.i(TAG, _line);
        File file = new File(System.getProperty("java.io.tmpdir"), TRACE_FILE);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + " " + _line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot write the trace file: " + e.getMessage());
        }
    }
}
