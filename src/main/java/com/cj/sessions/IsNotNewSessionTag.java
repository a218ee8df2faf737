/*
 * A body tag that shows its body only when a session exists and is not new, meaning the client has
 * already joined it.
 */
package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 判断 <code>Session</code> 是否不是新的
 *
 *
 */
public class IsNotNewSessionTag extends BodyTagSupport {
    public IsNotNewSessionTag() {
        super();
    }

    //先执行此处，决定是否处理 Body
    public int doStartTag() throws JspException {
        HttpSession s = pageContext.getSession();
        // With no session the body is skipped, the same as with a new session.
        if (null != s) {
            if (!s.isNew()) {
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
