package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class UtilsTest {
    @Test
    void sqlQuoteCutsThenEscapes() {
        // cutting after escaping could leave a lone backslash that swallows the closing quote
        assertEquals("ab\\'", Utils.sqlQuote("ab'cd", 3));
        assertEquals("a\\\\b", Utils.sqlQuote("a\\b", 10));
        assertEquals("", Utils.sqlQuote(null, 10));
    }

    @Test
    void datetimeReadsBack() throws Exception {
        long ms = 1700000000000L;
        assertEquals(ms, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Utils.datetime(ms)).getTime());
        assertEquals(ms, Utils.datetime(new Timestamp(ms)));
        // the zero date, which the driver reads as null
        assertEquals("0000-00-00 00:00:00", Utils.datetime(0));
        assertEquals(0, Utils.datetime((Timestamp) null));
    }
}
