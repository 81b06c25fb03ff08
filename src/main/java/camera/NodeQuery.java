/*
 * Holds the base Config.cgi URL and the page size; after each queryNodes call it also holds the
 * last page's files and whether the list is done. A caller loops, passing the returned offset back
 * in and collecting getNodes after each call, until isCompleted is true. Each call blocks on the
 * network, so the loop belongs off the main thread.
 */
package camera;

import com.brimevik.camera.didipaike.bean.FileBrowserModel;
import com.brimevik.camera.didipaike.bean.FileNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.camera.CameraCommand;
import logging.Logger;

/**
 * Pages through a mode-2 camera's file list: each query asks Config.cgi for up to count files of one type from an
 * offset on, {@code ?action=dir&property=<type>&format=<format>&count=<count>&from=<offset>}, and the camera answers
 * with FileBrowserModel's XML. The list is complete when the offset reaches the answer's total (at once when the
 * camera gives no list).
 */
public class NodeQuery {

    public final URL url;
    public final int count;
    public List<FileNode> nodes = new ArrayList<>();
    public boolean completed;

    public NodeQuery(URL url, int count) {
        this.url = url;
        this.count = count;
    }

    /**
     * Blocks until the camera answers. The page number is not part of the request: the offset says where to go on.
     *
     * @return the offset after the files of this page
     */
    public int queryNodes(int page, String type, FileNode.Format format, int offset) {
        nodes = new ArrayList<>();
        // total stays -1 when the answer is missing or cannot be parsed. offset + size >= -1 then
        // always holds, so the query is marked complete and the caller's loop stops instead of
        // retrying.
        int total = -1;
        try {
            String body = CameraCommand.sendRequest(new URL(url + "?action=dir&property=" + type + "&format=" + format
                    + "&count=" + count + "&from=" + offset));
            if (body != null) {
                FileBrowserModel model = new FileBrowserModel(body);
                nodes = model.getNodes();
                total = model.getTotal();
            }
        } catch (MalformedURLException | FileBrowserModel.ModelException e) {
            Logger.error("NodeQuery: " + e.getMessage());
        }
        // For example, offset 40 with 20 nodes and a total of 60 gives completed true and returns
        // 60; with a total of 100 it returns 60 and the caller asks again from there.
        completed = offset + nodes.size() >= total;
        return offset + nodes.size();
    }

    /**
     * The files of the last page only.
     */
    public List<FileNode> getNodes() {
        return nodes;
    }

    public boolean isCompleted() {
        return completed;
    }
}
