package com.cj.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests the example page from the Jetty that Maven starts, three times in one session, as a
 * browser with cookies does.
 */
public class SessionTagsIT {
    private static String first, second, third;

    @BeforeClass
    public static void visit() throws Exception {
        // Without a default cookie handler the session cookie would not be sent back, and every
        // visit would start a new session.
        CookieHandler.setDefault(new CookieManager());
        first = get();
        // A gap of 1100 ms ensures that at least one whole second passes, which the >= 1100 checks
        // and the seconds field rely on.
        Thread.sleep(1100);
        second = get();
        Thread.sleep(1100);
        third = get();
    }

    private static String get() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18080/").openStream()) {
            // "\\A" matches only at the start of input, so next() returns the whole response body.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    // Returns the milliseconds and the HH:MM:SS text that follow label on the page.
    private static String[] value(String page, String label) {
        // label goes into the pattern unquoted, so it must hold no regex metacharacters, as the
        // labels used here don't.
        Matcher m = Pattern.compile(label + " (\\d+) ms = (\\d\\d:\\d\\d:\\d\\d)").matcher(page);
        assertTrue(label + " in " + page, m.find());
        return new String[] {m.group(1), m.group(2)};
    }

    @Test
    public void isNewSessionShowsItsBodyOnlyOnTheFirstVisit() {
        assertTrue(first.contains("New session"));
        assertFalse(second.contains("New session"));
    }

    @Test
    public void isNotNewSessionShowsItsBodyOnceJoined() {
        assertFalse(first.contains("You have joined"));
        assertTrue(second.contains("You have joined"));
    }

    @Test
    public void validSessionShowsItsBody() {
        assertTrue(second.contains("The session is valid."));
    }

    @Test
    public void sessionInactiveTimeIsZeroOnANewSessionThenTheTimeSinceItLastRan() {
        assertEquals("0", value(first, "Inactive:")[0]);
        assertEquals("00:00:00", value(first, "Stored: inactive")[1]);
        // The second visit comes at least 1100 ms after the first, so the time since the tag last
        // ran is at least that long.
        assertTrue(Long.parseLong(value(second, "Inactive:")[0]) >= 1100);
    }

    @Test
    public void sessionTTLIsTheTimeLeftBeforeExpiry() {
        long ttl = Long.parseLong(value(second, "Left before expiry:")[0]);
        // These bounds fit an 1800 s (30 min) interval, with less than 10 s gone since the last
        // access.
        assertTrue(ttl > 1790000 && ttl < 1800000);
        assertTrue(value(second, "left")[1].startsWith("00:29:5"));
    }

    @Test
    public void sessionUsedTimeRunsFromCreationToTheLastAccess() {
        assertEquals("0", value(first, "Used:")[0]);
        String[] used = value(third, "Used:");
        assertTrue(Long.parseLong(used[0]) >= 1100);
        // The seconds of the formatted form must equal the milliseconds divided by 1000, which
        // holds while the span stays under a minute.
        assertEquals(String.format("00:00:%02d", Long.parseLong(used[0]) / 1000), used[1]);
    }
}
