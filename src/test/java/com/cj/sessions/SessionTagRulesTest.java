/*
 * Unit tests that run the session tags against a Mockito PageContext, whose session and JspWriter
 * are mocks, and read back either the code doStartTag returns or the single string the tag writes
 * to the page. The helpers build a page for a given session, which may be null, then either start
 * a body tag or run a value tag's doEndTag and capture its write. The tests cover a missing or
 * invalidated session, HH:MM:SS formatting, clamping of negative spans, long and endless
 * intervals, failed writes, the stored last-run attribute, the declared variable type and handler
 * reuse.
 */
package com.cj.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The rules that the six tags rest on, with the page and the session mocked.
 */
public class SessionTagRulesTest {

    /**
     * Each call makes a new writer mock, so a later verify on pc.getOut() sees only the writes
     * made through this page.
     */
    private static PageContext page(HttpSession s) {
        PageContext pc = mock(PageContext.class);
        when(pc.getSession()).thenReturn(s);
        when(pc.getOut()).thenReturn(mock(JspWriter.class));
        return pc;
    }

    /**
     * The returned code is how a body tag shows or skips its body.
     */
    private static int start(Tag tag, HttpSession s) throws Exception {
        tag.setPageContext(page(s));
        return tag.doStartTag();
    }

    // Runs a value tag with no id and returns what it writes to the page.
    private static String written(TagSupport tag, HttpSession s) throws Exception {
        PageContext pc = page(s);
        tag.setPageContext(pc);
        tag.doEndTag();
        ArgumentCaptor<String> out = ArgumentCaptor.forClass(String.class);
        // Without times(), verify demands exactly one write, so a tag that writes twice or never
        // fails here.
        verify(pc.getOut()).write(out.capture());
        return out.getValue();
    }

    /**
     * Times are in milliseconds; getters left unstubbed, such as getMaxInactiveInterval, isNew and
     * getAttribute, return Mockito's defaults of 0, false and null.
     */
    private static HttpSession session(long created, long lastAccessed) {
        HttpSession s = mock(HttpSession.class);
        when(s.getCreationTime()).thenReturn(created);
        when(s.getLastAccessedTime()).thenReturn(lastAccessed);
        return s;
    }

    @Test
    public void withNoSessionBodyTagsSkipAndValueTagsGiveZero() throws Exception {
        // A null session means the page has none; body tags must skip and value tags must print 0
        // instead of failing.
        assertEquals(Tag.SKIP_BODY, start(new IsNewSessionTag(), null));
        assertEquals(Tag.SKIP_BODY, start(new IsNotNewSessionTag(), null));
        assertEquals(Tag.SKIP_BODY, start(new validSessionTag(), null));
        assertEquals("0", written(new SessionInactiveTimeTag(), null));
        assertEquals("0", written(new SessionTTLTag(), null));
        assertEquals("0", written(new SessionUsedTimeTag(), null));
    }

    @Test
    public void validSessionSkipsAnInvalidatedSession() throws Exception {
        HttpSession s = mock(HttpSession.class);
        // Only a setAttribute with the value "12345" throws, as an invalidated session would, and
        // the tag must answer that by skipping its body.
        doThrow(new IllegalStateException("invalidated")).when(s).setAttribute(anyString(), eq("12345"));
        assertEquals(Tag.SKIP_BODY, start(new validSessionTag(), s));
    }

    @Test
    public void formattedValuesArePaddedToHHMMSS() throws Exception {
        SessionUsedTimeTag used = new SessionUsedTimeTag();
        used.setFormatted(true);
        // 3725400 ms is 3725 s, which is 1 h 2 min 5 s; the leftover 400 ms are dropped, giving
        // 01:02:05.
        assertEquals("01:02:05", written(used, session(0, 3725400)));

        long now = System.currentTimeMillis();
        // 36005 s is 10 h 0 min 5 s; the last access, set 500 ms ahead, leaves slack for the time
        // taken before the tag reads the clock.
        HttpSession s = session(0, now + 500);
        when(s.getMaxInactiveInterval()).thenReturn(36005);
        SessionTTLTag ttl = new SessionTTLTag();
        ttl.setFormatted(true);
        assertEquals("10:00:05", written(ttl, s));

        s = session(0, 0);
        // A last run stored 65 s ago comes out as 00:01:05.
        when(s.getAttribute("cjlstccsstm2006")).thenReturn(now - 65000);
        SessionInactiveTimeTag inactive = new SessionInactiveTimeTag();
        inactive.setFormatted(true);
        assertEquals("00:01:05", written(inactive, s));
    }

    @Test
    public void negativeSpansAreClampedToZero() throws Exception {
        long now = System.currentTimeMillis();
        // A last access before creation makes the span negative.
        assertEquals("0", written(new SessionUsedTimeTag(), session(now, now - 1000)));
        HttpSession expired = session(0, now - 2000);
        // An interval of 1 s after a last access 2 s ago puts expiry 1 s in the past.
        when(expired.getMaxInactiveInterval()).thenReturn(1);
        assertEquals("0", written(new SessionTTLTag(), expired));
        HttpSession future = session(0, 0);
        // The stored last run lies 60 s in the future.
        when(future.getAttribute("cjlstccsstm2006")).thenReturn(now + 60000);
        assertEquals("0", written(new SessionInactiveTimeTag(), future));
    }

    @Test
    public void sessionTTLKeepsLongAndEndlessIntervals() throws Exception {
        long now = System.currentTimeMillis();
        HttpSession s = session(0, now);
        when(s.getMaxInactiveInterval()).thenReturn(30 * 24 * 3600);
        // 30 days is 2592000 s, or 2592000000 ms, which is beyond Integer.MAX_VALUE, so the tag
        // must work in long arithmetic; the delta of 1000 allows for the time the test takes.
        assertEquals(2592000000L, Long.parseLong(written(new SessionTTLTag(), s)), 1000);
        // In the servlet API a negative interval means the session never times out, and the tag
        // must then print Long.MAX_VALUE.
        when(s.getMaxInactiveInterval()).thenReturn(-1);
        assertEquals(Long.toString(Long.MAX_VALUE), written(new SessionTTLTag(), s));
    }

    @Test
    public void aFailedPageWriteFailsTheTag() throws Exception {
        TagSupport[] tags = {new SessionInactiveTimeTag(), new SessionTTLTag(), new SessionUsedTimeTag()};
        for (TagSupport tag : tags) {
            PageContext pc = page(session(0, 0));
            JspWriter out = pc.getOut();
            // Every write on this page throws, and the tag must report it as a JspException
            // instead of swallowing it.
            doThrow(new IOException("closed")).when(out).write(anyString());
            tag.setPageContext(pc);
            try {
                tag.doEndTag();
                fail(tag.getClass().getSimpleName() + " hid the write error");
            } catch (JspException expected) {
            }
        }
    }

    @Test
    public void sessionInactiveTimeStartsFromItsStoredLastRun() throws Exception {
        long now = System.currentTimeMillis();
        HttpSession s = session(0, now - 5000);
        // With no stored attribute the last access 5 s ago is used; dividing by 1000 hides any
        // sub-second delay.
        assertEquals(5, Long.parseLong(written(new SessionInactiveTimeTag(), s)) / 1000);
        ArgumentCaptor<Long> stored = ArgumentCaptor.forClass(Long.class);
        // The tag also stores the current time under the key, for the next run to measure from.
        verify(s).setAttribute(eq("cjlstccsstm2006"), stored.capture());
        assertEquals(now, stored.getValue(), 1000);

        // Once the attribute exists it takes the place of the last access, so 2 s is shown instead
        // of 5.
        when(s.getAttribute("cjlstccsstm2006")).thenReturn(now - 2000);
        assertEquals(2, Long.parseLong(written(new SessionInactiveTimeTag(), s)) / 1000);

        HttpSession fresh = session(0, now - 5000);
        // A new session prints 0 even when a value is stored, yet the time is still stored.
        when(fresh.isNew()).thenReturn(true);
        when(fresh.getAttribute("cjlstccsstm2006")).thenReturn(now - 2000);
        assertEquals("0", written(new SessionInactiveTimeTag(), fresh));
        verify(fresh).setAttribute(eq("cjlstccsstm2006"), any(Long.class));
    }

    @Test
    public void resVariableDeclaresNothingALongOrAString() {
        resVariable tei = new resVariable();
        // Without an id no variable is declared; with an id it is a Long, or a String when
        // formatted is "true" in any letter case.
        assertNull(tei.getVariableInfo(new TagData(new Object[][] {{"formatted", "true"}})));
        assertEquals("java.lang.Long",
                tei.getVariableInfo(new TagData(new Object[][] {{"id", "v"}}))[0].getClassName());
        assertEquals("java.lang.String", tei.getVariableInfo(
                new TagData(new Object[][] {{"id", "v"}, {"formatted", "TRUE"}}))[0].getClassName());
    }

    @Test
    public void aReusedHandlerStartsFromItsDefaults() throws Exception {
        HttpSession s = session(0, 3725400);
        TagSupport[] tags = {new SessionInactiveTimeTag(), new SessionTTLTag(), new SessionUsedTimeTag()};
        for (TagSupport tag : tags) {
            PageContext pc = page(s);
            tag.setPageContext(pc);
            tag.setId("v");
            // Reflection is used because the array's element type, TagSupport, has no
            // setFormatted.
            tag.getClass().getMethod("setFormatted", boolean.class).invoke(tag, true);
            tag.doEndTag();
            // With an id the formatted value goes into a page-scoped attribute as a String, and
            // nothing is written.
            verify(pc).setAttribute(eq("v"), any(String.class), eq(PageContext.PAGE_SCOPE));
            // A raw number on the page shows that both id and formatted went back to their defaults.
            Long.parseLong(written(tag, s));
        }
    }
}
