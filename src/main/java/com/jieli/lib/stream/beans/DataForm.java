/*
 * Holds one command as three strings, an id, the command and its parameters, with plain accessors.
 */
package com.jieli.lib.stream.beans;

import android.text.TextUtils;

/**
 * 命令数据格式类
 */
public class DataForm {

    public String id;//命令id
    public String cmd;//命令
    public String params;//传递参数

    public String getCmd() {
        return cmd;
    }

    public String getId() {
        return id;
    }

    public String getParams() {
        return params;
    }

    public void setCmd(String c) {
        cmd = c;
    }

    public void setId(String i) {
        id = i;
    }

    public void setParams(String p) {
        params = p;
    }

    @Override
    public String toString() {
        // Each part is added only when TextUtils.isEmpty finds it non-null and non-empty, so an
        // all-unset form gives an empty string; params gets no newline, e.g. id "7" and cmd "go"
        // alone give "id : 7", newline, "cmd : go", newline.
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(id)) {
            sb.append("id : ").append(id).append("\n");
        }

        if (!TextUtils.isEmpty(cmd)) {
            sb.append("cmd : ").append(cmd).append("\n");
        }

        if (!TextUtils.isEmpty(params)) {
            sb.append("params : ").append(params);
        }

        return sb.toString();
    }
}
