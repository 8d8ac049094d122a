/*
 * Log lines go to standard output until a file pattern is set, then through a java.util.logging
 * FileHandler whose formatter writes only the message text. setLogFilePattern and
 * setLogFileRotationSize each reopen the handler at once. They and log(String) lock the class, so
 * a line is not published while the handler is being replaced. log(char, String) writes a line
 * only when its category is enabled.
 */
package IvUtil;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * The program's log: lines go to standard output, or to a rotating file set
 * with setLogFilePattern and setLogFileRotationSize.
 */
public class Log {
    /** Debug categories that log(char, String) writes; set from property debug.var. */
    public static String debugVar = "";
    /**
     * null means standard output.
     */
    static String filePattern = null;
    static int rotationSize = 1000000;
    static Handler fileHandler = null;

    public static synchronized void log(String s) {
        if (fileHandler == null) {
            System.out.println(s);
            return;
        }
        fileHandler.publish(new LogRecord(java.util.logging.Level.INFO, s));
        // Flushed on every line so the file is current even if the process stops.
        fileHandler.flush();
    }

    public static void log(char cat, String s) {
        // With debugVar "3", log('3', s) is written and log('5', s) is dropped.
        if (debugVar.indexOf(cat) >= 0) log(s);
    }

    public static void logTrace(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        log(Utils.now() + sw.toString().trim());
    }

    /** null: log to standard output. Otherwise a java.util.logging.FileHandler pattern. */
    public static synchronized void setLogFilePattern(String pattern) {
        filePattern = pattern;
        openFile();
    }

    public static synchronized void setLogFileRotationSize(int size) {
        rotationSize = size;
        openFile();
    }

    static void openFile() {
        // The old handler is closed before a new one is opened, which releases its file.
        if (fileHandler != null) fileHandler.close();
        fileHandler = null;
        if (filePattern == null) return;
        try {
            // Up to 10 files of about rotationSize bytes each are rotated, and existing files are
            // appended to.
            Handler h = new FileHandler(filePattern, rotationSize, 10, true);
            h.setFormatter(new Formatter() {
                public String format(LogRecord r) {return r.getMessage() + System.lineSeparator();}
            });
            fileHandler = h;
        }
        catch (IOException ioe) {
            // fileHandler stays null here, so logging falls back to standard output.
            System.out.println("cannot open log file " + filePattern + ": " + ioe);
        }
    }
}
