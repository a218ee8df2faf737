/*
 * A body tag that shows its body only when a session exists and a round trip works: it stores a
 * fixed string under a fixed attribute name and reads it back.
 */
package com.cj.sessions;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 判断 <code>Session</code> 是否有效
 *
 *
 */
public class validSessionTag extends BodyTagSupport {
    public validSessionTag() {
        super();
    }

    //先执行此处，决定是否处理 Body
    public int doStartTag() throws JspException {
        String testField = "cjsessioninfo2012";
        HttpSession s = pageContext.getSession();
        if (null != s) {
            // Any exception from setAttribute or getAttribute, such as IllegalStateException on an
            // invalidated session, skips the body instead of failing the page.
            try {
                s.setAttribute(testField, "12345");
                if ("12345".equals(s.getAttribute(testField))) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            } catch (Exception e) {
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
