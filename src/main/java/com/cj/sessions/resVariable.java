package com.cj.sessions;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/*
 * 生成指定 id 的返回变量 （根据情况形式化的）
 *
 *
 */
/**
 * 动态取得 TagData中指定 id（属性） 的 VariableInfo数组
 *
 *
 */
public class resVariable extends TagExtraInfo {
    public VariableInfo[] getVariableInfo(TagData data) {
        String name = data.getAttributeString("id");
        String format = data.getAttributeString("formatted");
        //没有指定 id ，直接网页输出，没有变量产生
        if (name == null) {
            // With no id the tag writes to the page, so no scripting variable is declared.
            return null;
        }
        //默认为非形式化
        if (format == null) {
            format = "false";
        }
        //默认直接返回 Long
        String type = "java.lang.Long";
        //如果要求带形式化，则返回 String
        if ("true".equalsIgnoreCase(format)) {
            // This matches the setter's boolean conversion, which ignores case. formatValue stores
            // a String, so the declared type must be String here.
            type = "java.lang.String";
        }
        //创建具体的 VariableInfo
        VariableInfo vi = new VariableInfo(name, type, true, VariableInfo.AT_END);
        //可能多个出口变量，创建返回数组
        VariableInfo[] vis = {vi};
        return vis;
    }
}
