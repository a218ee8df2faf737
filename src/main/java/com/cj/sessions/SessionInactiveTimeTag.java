/*
 * Measures how long the session has gone untouched since this tag last ran in it. The result is
 * either stored under id as a page-scope attribute or written to the page. doEndTag reads a
 * timestamp kept in the session and resets it on each run, so successive pages measure the gap
 * between their own renders. formatValue turns milliseconds into hh:mm:ss, and dropData clears id
 * and formatted after each use.
 */
package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Session已不活动多长时间。
 * <p/>
 * 如果设置 <code>formatted</code>=<code>true</code>，则不活动了多长时间的形式化表示。
 * <p/>
 * 常见用法：
 * <p/>
 * <%@ page session="true" %>
 * <%@ taglib uri="/WEB-INF/cj-sessions.tld" prefix="cj" %>
 * <br>
 * <b>非面页展示方式</b>：<br>
 * <cj:SessionInactiveTime id="myIDWithFormatted" formatted="true"/><br>
 * <cj:SessionInactiveTime id="myIDWithOutFormatted" formatted="false"/><br>
 * <br>System.out.println(<cj:SessionInactiveTime formatted="true"/>);</br>
 * <b>参数说明</b>：
 * <ul>
 *  <li>如果指定 <code>id</code>，则只普通页面取值，通过 <code>pageContext.findAttribute</code> 取出结果；
 *  <li>如果不指定 <code>id</code>，则只作为突变页面展示，通过 <code>pageContext.getOut</code> 形式展示结果。
 * </ul>
 *
 *
 */
public class SessionInactiveTimeTag extends TagSupport {
    private String id = null;
    private boolean formatted = false;
    //标识最后访问时间属性
    private static final String LAST_ACCESS_TIME = "cjlstccsstm2006";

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

    public int doEndTag() throws JspException {
        HttpSession s = this.pageContext.getSession();
        long inactive = 0;
        if (null != s) {
            // A new session keeps an inactive time of 0. Otherwise the stamp from the previous run
            // is the base, and the container's last-accessed time is used when no stamp is stored
            // yet. The stamp is rewritten for new sessions as well, so the next run measures from
            // now.
            if (!s.isNew()) {
                Long lt = (Long) s.getAttribute(LAST_ACCESS_TIME);
                //在该属性时间上算
                long base = lt == null ? s.getLastAccessedTime() : lt.longValue();
                inactive = System.currentTimeMillis() - base;
            }
            //重置最后访问时间
            s.setAttribute(LAST_ACCESS_TIME, new Long(System.currentTimeMillis()));
        }
        // A negative difference is clamped to 0, so formatted output never shows negative fields.
        inactive = (inactive < 0) ? 0 : inactive;
        // With an id, the value goes to page scope as a String when formatted and as a Long
        // otherwise. Without an id, it is written to the output.
        if (this.id != null) {
            if (formatted) {
                this.pageContext.setAttribute(this.id, formatValue(inactive), PageContext.PAGE_SCOPE);
            } else {
                this.pageContext.setAttribute(this.id, new Long(inactive), PageContext.PAGE_SCOPE);
            }
        } else {
            try {
                if (formatted) {
                    this.pageContext.getOut().write(formatValue(inactive));
                } else {
                    this.pageContext.getOut().write(inactive + "");
                }
            } catch (Exception e) {
                throw new JspException(e);
            }
        }
        // Resets the attributes in case the container reuses this instance for another invocation.
        dropData();
        return EVAL_PAGE;
    }

    //不活动时间的格式形式化
    private String formatValue(long ms) {
        StringBuffer formate = new StringBuffer("");
        // Example: 3725000 ms gives 3725 s, hour 1, remainder 125, minute 2 and second 5, so the
        // result is 01:02:05. Hours above 99 print with more digits.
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
