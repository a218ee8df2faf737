/*
 * A body tag that shows its body only when the page has a session and that session is new, meaning
 * the client has not yet joined it.
 */
package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 判断 <code>Session</code> 是否是新的
 *
 *
 */
public class IsNewSessionTag extends BodyTagSupport {
    public IsNewSessionTag() {
        super();
    }

    //先执行此处，决定是否处理 Body
    public int doStartTag() throws JspException {
        HttpSession s = pageContext.getSession();
        // getSession() returns null when the page takes no part in a session, so the body is
        // skipped then too.
        if (null != s) {
            if (s.isNew()) {
                return EVAL_BODY_INCLUDE;
            } else {
                return SKIP_BODY;
            }
        } else {
            return SKIP_BODY;
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
