/*
 * Appends timestamped lines to a log file in a given directory, which the constructor creates if
 * needed. Each instance picks its file name once, and each log call reopens that file in append
 * mode, writes one line, closes it and prints any failure instead of throwing.
 */
package com.taldario.android.locationa;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class FileLogger {
    private String LOG_PATH_SDCARD_DIR;
    private String outputFileName = "";

    public FileLogger(String fileDir) {
        LOG_PATH_SDCARD_DIR = fileDir;
        createLogDir();

        // The creation time in milliseconds plus a random fraction, so loggers sharing a directory
        // write separate files.
        outputFileName = System.currentTimeMillis() + "_" + Math.random()
                + ".log";
    }

    private void createLogDir() {
        File f = new File(LOG_PATH_SDCARD_DIR);
        if (!f.isDirectory()) {
            boolean succ = f.mkdirs();
            if (!succ) {
                f.mkdirs();
            }
        }
    }

    public void log(String message) {
        try {
            File file = new File(LOG_PATH_SDCARD_DIR + File.separator
                    + outputFileName);
            FileWriter writer = new FileWriter(file, true);
            writer.write(new Date().toLocaleString() + ":" + message + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
