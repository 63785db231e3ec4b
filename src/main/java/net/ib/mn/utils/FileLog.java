/*
 * Appends a timestamped line to a per-day text file in a directory on external storage, but only
 * while Util reports file logging as enabled.
 */
package net.ib.mn.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLog {

    private static final String logDirectory = Environment.getExternalStorageDirectory()
            + File.separator + "temp" + File.separator + "idol";

    public static void appendLog(String message) {
        if(!Util.isFileLogEnabled()){
            return;
        }

        File dir = new File(logDirectory);
        FileWriter writer = null;

        try {
            // mkdirs creates any missing parent folders; its result is not checked, so a failure
            // surfaces as an exception from FileWriter, which the catch below ignores.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File logFile = new File(logDirectory, "log_" + Util.formatCurrentTime("yyyyMMdd") + ".txt");

            // Opened in append mode, so each call adds a line to that day's file instead of
            // overwriting it.
            writer = new FileWriter(logFile, true);
            writer.append(Util.formatCurrentTime("yyyy-MM-dd hh:mm:ss") + "|" + message + "\r\n");
        } catch (Exception e) {
            // 로그 기록 실패는 무시한다
        } finally {
            // Closed in finally so the file handle is released even when the write failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
