package com.jieli.lib.stream.beans;

import java.io.Serializable;

/**
 * 菜单状态信息
 */
public class StateInfo implements Serializable {
    /**
     * 指令的数字编号
     */
    public String cmdNumber = "-404";
    /**
     * 参数组
     */
    public String[] param = null;

    public String getCmdNumber() {
        return cmdNumber;
    }

    public String[] getParam() {
        return param;
    }

    public void setCmdNumber(String cn) {
        cmdNumber = cn;
    }

    public void setParam(String[] param) {
        this.param = param;
    }

    /**
     * Elements are joined with single spaces and the trailing space is trimmed. An unset param
     * gives an empty content.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (param != null) {
            for (String str : param) {
                sb.append(str).append(" ");
            }
        }

        return "cmdNumber=" + cmdNumber + ", content=" + sb.toString().trim();
    }
}
