/*
 * Parses a whole XML answer in the constructor, turning each file element into a FileNode in
 * document order and reading the first total element, so a model that gets built is complete. Any
 * parse or number failure, whether in the document or inside a FileNode, surfaces as
 * ModelException, and then no model is returned.
 */
package com.brimevik.camera.didipaike.bean;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A page of a mode-2 camera's file list, as its Config.cgi "dir" action answers in XML: one {@code <file>} element a
 * file, holding {@code <name>} (the path on the camera, from '/'), {@code <size>} (bytes) and {@code <time>}
 * ("yyyy-MM-dd HH:mm:ss"), then {@code <total>}, the files of that type, e.g.
 * {@code <DCIM><file><name>/SD/DCIMA/A.AVI</name><size>1024</size><time>2024-01-02 03:04:05</time></file>
 * <amount>1</amount><total>20</total></DCIM>}.
 */
public class FileBrowserModel {

    /**
     * The single checked type that every failure in reading a list is turned into.
     */
    public static class ModelException extends Exception {
        public ModelException(String message) {
            super(message);
        }
    }

    public final List<FileNode> nodes = new ArrayList<>();
    /** The number of files of the type, -1 when the answer does not say. */
    public int total = -1;

    public FileBrowserModel(String xml) throws ModelException {
        Document document;
        try {
            // Any failure, whether in building the parser or in malformed XML, is rewrapped so
            // that callers handle only ModelException, with the parser's message kept in the text.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new ModelException("Not a file list: " + e.getMessage());
        }
        // Searches the whole document at any depth and in document order, so the nodes list
        // follows the order of the answer.
        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            nodes.add(new FileNode(files.item(i)));
        }
        // Only the first total element counts; without one, total stays -1. Its text is trimmed
        // first, so " 20 " gives 20.
        NodeList totals = document.getElementsByTagName("total");
        if (totals.getLength() > 0) {
            try {
                total = Integer.parseInt(totals.item(0).getTextContent().trim());
            } catch (NumberFormatException e) {
                throw new ModelException("Bad total: " + totals.item(0).getTextContent());
            }
        }
    }

    /**
     * Returns the model's own list rather than a copy, so changes to it change the model.
     */
    public List<FileNode> getNodes() {
        return nodes;
    }

    public int getTotal() {
        return total;
    }
}
