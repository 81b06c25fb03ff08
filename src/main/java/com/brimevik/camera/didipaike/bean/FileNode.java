/*
 * The constructor only passes the node up to FileBrowserNode, and parseNode does all of the
 * reading: it keeps the text of the name, size and time children and refuses an element without a
 * name.
 */
package com.brimevik.camera.didipaike.bean;

import org.w3c.dom.Node;

/**
 * One file of a mode-2 camera's list (see FileBrowserModel). The fields have no initializers: the superclass
 * constructor fills them before a subclass initializer would run.
 */
public class FileNode extends FileBrowserNode {

    /** The formats a list may be asked for. */
    public enum Format {
        /**
         * The only value, so any request built from this enum asks for every format.
         */
        all
    }

    public String mName;
    public long mSize;
    public String mTime;

    public FileNode(Node node) throws FileBrowserModel.ModelException {
        super(node);
    }

    @Override
    public void parseNode(Node node) throws FileBrowserModel.ModelException {
        // Walks direct children only. Text and whitespace nodes and unknown tags match no case and
        // are skipped, and when a tag repeats, the last one wins.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            String text = child.getTextContent().trim();
            switch (child.getNodeName()) {
                case "name":
                    mName = text;
                    break;
                case "size":
                    try {
                        // "1024" becomes 1024 bytes; text that is not a whole number aborts the
                        // entire list through ModelException.
                        mSize = Long.parseLong(text);
                    } catch (NumberFormatException e) {
                        throw new FileBrowserModel.ModelException("Bad size: " + text);
                    }
                    break;
                case "time":
                    mTime = text;
                    break;
            }
        }
        // Only the name is required: a missing size leaves mSize at 0 and a missing time leaves
        // mTime null.
        if (mName == null) {
            throw new FileBrowserModel.ModelException("A file without a name");
        }
    }
}
