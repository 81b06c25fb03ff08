/*
 * Simple XML binding for a reply whose root element is Function, mapping its Cmd and Status
 * children to ints. Setting strict to false lets unknown elements pass without failing.
 */
package com.brimevik.camera.didipaike.bean.lianyong;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Function", strict = false)
public class BaseRsp {
    /**
     * Elements are required by default, so a reply lacking Cmd or Status fails to deserialize.
     */
    @Element(name = "Cmd")
    public int cmd;
    @Element(name = "Status")
    public int status;

    public int getCmd() {
        return cmd;
    }

    public int getStatus() {
        return status;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
