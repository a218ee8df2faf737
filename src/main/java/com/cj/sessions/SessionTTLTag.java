package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 返回 <code>HttpSession</code> 会话失效剩余时间。
 * <p/>
 * 如果设置 <code>formatted</code>=<code>true</code>，则返回的是消逝时间的形式化表示；否则为 long 型表示。
 * <p/>
 * 常见用法：
 * <p/>
 * <%@ page session="true" %>
 * <%@ taglib uri="/WEB-INF/cj-sessions.tld" prefix="cj" %>
 * <br>
 * <b>非面页展示方式</b>：<br>
 * <cj:SessionTTL id="myIDWithFormatted" formatted="true"/><br>
 * <cj:SessionTTL id="myIDWithOutFormatted" formatted="false"/><br>
 * <br>System.out.println(<cj:SessionTTL formatted="true"/>);</br>
 * <b>参数说明</b>：
 * <ul>
 *  <li>如果指定 <code>id</code>，则只普通页面取值，通过 <code>pageContext.findAttribute</code> 取出结果；
 *  <li>如果不指定 <code>id</code>，则只作为突变页面展示，通过 <code>pageContext.getOut</code> 形式展示结果。
 * </ul>
 *
 *
 */
public class SessionTTLTag extends TagSupport {
    private String id = null;
    private boolean formatted = false;

    public void setId(String pId) {
        id = pId;
    }

    public String getId() {
        return id;
    }

    public void setFormatted(boolean p) {
        formatted = p;
    }

    public boolean getFormatted() {
        return formatted;
    }

    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }

    /**
     * Reports time left before expiry: the maximum inactive interval minus the time since the last
     * access. A session that never expires gives Long.MAX_VALUE.
     */
    public int doEndTag() throws JspException {
        HttpSession s = this.pageContext.getSession();
        long ttl = 0;
        if (null != s) {
            // getMaxInactiveInterval() is in seconds, so it is scaled to milliseconds.
            long maxTTL = 1000L * s.getMaxInactiveInterval(); //最大会话存活时间
            //由最大会话存活时间减去不活动时间
            ttl = maxTTL - (System.currentTimeMillis() - s.getLastAccessedTime());
            // An interval of 0 or less means the session never expires, so no limit is left.
            ttl = (maxTTL <= 0) ? Long.MAX_VALUE : ttl;
        }
        // Past expiry, or with no session, the result is 0, never negative.
        ttl = (ttl < 0) ? 0 : ttl;
        // The stored type must match resVariable: String when formatted, Long otherwise.
        if (this.id != null) {
            if (formatted) {
                this.pageContext.setAttribute(this.id, formatValue(ttl), PageContext.PAGE_SCOPE);
            } else {
                this.pageContext.setAttribute(this.id, new Long(ttl), PageContext.PAGE_SCOPE);
            }
        } else {
            try {
                if (formatted) {
                    this.pageContext.getOut().write(formatValue(ttl));
                } else {
                    this.pageContext.getOut().write(ttl + "");
                }
            } catch (Exception e) {
                throw new JspException(e);
            }
        }
        // id and formatted are cleared because pooled handlers are reused with new attributes.
        dropData();
        return EVAL_PAGE;
    }

    //会话失效时间的格式形式化
    private String formatValue(long ms) {
        // Sub-seconds are dropped and hours may pass two digits. Example: 59999 ms is "00:00:59".
        StringBuffer formate = new StringBuffer("");
        long elapse = ms / 1000;
        long hour = elapse / 3600;
        long leftTime = elapse % 3600;
        long minute = leftTime / 60;
        leftTime = leftTime % 60;
        //对小时格式对齐
        if (hour < 10) {
            formate.append("0");
        }
        formate.append(hour);
        formate.append(':');
        //对分钟格式对齐
        if (minute < 10) {
            formate.append("0");
        }
        formate.append(minute);
        formate.append(':');
        //对秒格式对齐
        if (leftTime < 10) {
            formate.append("0");
        }
        formate.append(leftTime);
        return formate.toString();
    }

    public void release() {
        dropData();
    }

    private void dropData() {
        id = null;
        formatted = false;
    }
}
