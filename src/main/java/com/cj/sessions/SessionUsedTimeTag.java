/*
 * Reports how long the session has been in use, from its creation to its latest access as recorded
 * by the container. The value is either stored in page scope under id or written to the page.
 * doEndTag computes it, formatValue renders it as hh:mm:ss when formatted is set, and dropData
 * resets both attributes after each use and on release.
 */
package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 返回 <code>HttpSession</code> 会话存在时间。
 * <p/>
 * 如果设置 <code>formatted</code>=<code>true</code>，则返回的是形式化表示；否则为 long 型表示。
 * <p/>
 * 常见用法：
 * <p/>
 * <%@ page session="true" %>
 * <%@ taglib uri="/WEB-INF/cj-sessions.tld" prefix="cj" %>
 * <br>
 * <b>非面页展示方式</b>：<br>
 * <cj:SessionUsedTime id="myIDWithFormatted" formatted="true"/><br>
 * <cj:SessionUsedTime id="myIDWithOutFormatted" formatted="false"/><br>
 * <br>System.out.println(<cj:SessionUsedTime formatted="true"/>);</br>
 * <b>参数说明</b>：
 * <ul>
 *  <li>如果指定 <code>id</code>，则只普通页面取值，通过 <code>pageContext.findAttribute</code> 取出结果；
 *  <li>如果不指定 <code>id</code>，则只作为突变页面展示，通过 <code>pageContext.getOut</code> 形式展示结果。
 * </ul>
 *
 *
 */
public class SessionUsedTimeTag extends TagSupport {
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

    public int doEndTag() throws JspException {
        HttpSession s = this.pageContext.getSession();
        // With no session the value stays 0, so the tag still outputs 0 or 00:00:00.
        long used = 0;
        if (null != s) {
            //由最近访问时间减去创建时间
            used = s.getLastAccessedTime() - s.getCreationTime();
            // A negative difference is clamped to 0.
            used = (used < 0) ? 0 : used;
        }
        // The id decides where the value goes. With an id it becomes a page-scope attribute: a
        // String if formatted, a Long otherwise. Without one it is written to the JSP output.
        if (this.id != null) {
            if (formatted) {
                this.pageContext.setAttribute(this.id, formatValue(used), PageContext.PAGE_SCOPE);
            } else {
                this.pageContext.setAttribute(this.id, new Long(used), PageContext.PAGE_SCOPE);
            }
        } else {
            try {
                if (formatted) {
                    this.pageContext.getOut().write(formatValue(used));
                } else {
                    this.pageContext.getOut().write(used + "");
                }
            } catch (Exception e) {
                // A failed write is wrapped in a JspException, so the page's error handling
                // receives it.
                throw new JspException(e);
            }
        }
        dropData();
        return EVAL_PAGE;
    }

    //会话存在时间的格式形式化
    private String formatValue(long ms) {
        StringBuffer formate = new StringBuffer("");
        // Fractional seconds are dropped, so 59999 ms gives elapse 59 and 00:00:59. 90061000 ms
        // gives 25 h, 1 min and 1 s, which is 25:01:01.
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
