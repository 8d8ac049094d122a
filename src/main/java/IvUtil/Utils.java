package IvUtil;

import Util.Crypt;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;

/**
 * Small helpers shared by the poller and the database classes.
 */
public class Utils {
    static final long EVAL_KEY = 4961830275418806127L;

    /** Time stamp put in front of a log line. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
    }

    /** System property as an int, def when it is missing or not a number. */
    public static int getIntSystemProperty(String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key).trim());
        }
        catch (Exception e) {return def;}
    }

    /** "1,2,3" for an SQL in (...) list. */
    public static String commaList(Set<Integer> set) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : set) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        return sb.toString();
    }

    /** Text to put between single quotes in SQL: cut to max characters, then ' and \ escaped. */
    public static String sqlQuote(String s, int max) {
        if (s == null) return "";
        if (s.length() > max) s = s.substring(0, max);
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Epoch milliseconds of a database time; null (a zero date) gives 0. */
    public static long datetime(Timestamp t) {
        return t == null ? 0 : t.getTime();
    }

    /** Database text of epoch milliseconds; 0 gives the zero date, which reads back as 0. */
    public static String datetime(long ms) {
        if (ms == 0) return "0000-00-00 00:00:00";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /**
     * Days left of the evaluation licence: the date site.license.expires (yyyy-MM-dd) of
     * elrovex.properties, which counts only when site.license.sig is its Crypt hash. A date that
     * is unsigned, altered or unreadable counts as expired (-1); with neither line there is no
     * evaluation limit.
     */
    public static int evalLicenseDaysLeft() {
        String expires = System.getProperty("site.license.expires");
        String sig = System.getProperty("site.license.sig");
        if (expires == null && sig == null) return Integer.MAX_VALUE;
        if (expires == null || sig == null || !Crypt.hashIt(EVAL_KEY, expires.trim()).equals(sig.trim())) return -1;
        try {
            return (int)ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expires.trim()));
        }
        catch (Exception e) {return -1;}
    }
}
