/*
 * Base for nodes built from an XML DOM node; parsing runs only when a node is given.
 */
package com.brimevik.camera.didipaike.bean;

import org.w3c.dom.Node;

public abstract class FileBrowserNode {

    public FileBrowserNode(Node node) throws FileBrowserModel.ModelException {
        if (node != null)
            parseNode(node);
    }

    public abstract void parseNode(Node node) throws FileBrowserModel.ModelException;

}
