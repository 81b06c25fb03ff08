/*
 * Turns a JSON file list from a camera device into DPFileInfo records and keeps them in one shared
 * singleton. loadJSon stores the raw text in the static jsonData and parses it on a new thread.
 * The parse publishes the records through setFileList and posts a Boolean result to the main
 * thread through notifyResult. The filter getters require jsonData to be non-empty, so they throw
 * until a load, or toJSonString, has set it and after clear has nulled it. parseFileInfo and
 * toJSonString convert a single record and a whole list in the same key format.
 */
package app.filelist;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.callback.ResultCallback;
import app.camera2.CameraUtil;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.jieli.lib.dv.control.utils.Dlog;
import com.jieli.lib.stream.util.Dbug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPFileListManager {
    public static String TAG = "JSonManager";
    public static DPFileListManager instance;
    /**
     * Raw text of the last loaded or generated list, shared by every caller because it is static;
     * the filter getters use its emptiness to tell whether a list exists.
     */
    public static String jsonData;
    /**
     * Reads a 14-digit local-time stamp ordered year, month, day, hour, minute, second; the "t"
     * field of each entry is parsed with it.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    /**
     * Replaced as a whole by setFileList after a successful parse, but emptied in place by a
     * failed result or by clear.
     */
    public List<DPFileInfo> fileList = new ArrayList<>();
    /**
     * Bound to the main looper, so result callbacks run on the UI thread whichever thread produced
     * them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public static DPFileListManager getInstance() {
        if (instance == null) {
            instance = new DPFileListManager();
        }
        return instance;
    }

    /**
     * Empty input posts false at once without starting a thread; otherwise the text is stored
     * first, because parseJSon reads the static field rather than the argument.
     */
    public void loadJSon(final String data, final ResultCallback<Boolean> resultCallback) {
        if (!TextUtils.isEmpty(data)) {
            jsonData = data;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DPFileListManager.this.parseJSon(resultCallback);
                }
            }).start();
            return;
        }
        notifyResult(resultCallback, false);
    }

    /**
     * Synchronized on the instance, so it cannot run while a filter getter or setFileList holds
     * the same lock.
     */
    private synchronized void parseJSon(ResultCallback<Boolean> resultCallback) {
        if (!TextUtils.isEmpty(jsonData)) {
            JSONObject json = null;
            try {
                json = new JSONObject(jsonData);
            } catch (JSONException e) {
                notifyResult(resultCallback, false);
                e.printStackTrace();
            }
            // When the text is not a JSON object, false has already been posted and the load ends.
            if (json == null) {
                return;
            }
            // Walks the keys until "file_list" is found; if that value is not an array, the
            // exception is printed and the loop runs out, leaving fileArray null.
            Iterator<String> keys = json.keys();
            JSONArray fileArray = null;
            while (true) {
                if (!keys.hasNext()) {
                    break;
                }
                if (keys.next().equals("file_list")) {
                    try {
                        fileArray = json.getJSONArray("file_list");
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A missing or non-array "file_list" ends the load with false.
            if (fileArray == null) {
                notifyResult(resultCallback, false);
                return;
            }
            ArrayList<DPFileInfo> files = new ArrayList<>();
            JSONObject fileObject = null;
            for (int i = 0; i < fileArray.length(); i++) {
                try {
                    fileObject = fileArray.getJSONObject(i);
                } catch (JSONException e) {
                    fileObject = null;
                    e.printStackTrace();
                }
                // Entries that are not JSON objects are skipped without failing the load.
                if (fileObject == null) {
                    continue;
                }
                String path = fileObject.optString("f");
                // One entry with no path fails the whole load; setFileList is never reached, and
                // the posted false empties the current list.
                if (TextUtils.isEmpty(path)) {
                    Dlog.e(TAG, "Invalid path received from device");
                    notifyResult(resultCallback, false);
                    return;
                }
                // For "/DCIM/REC0001.MOV" this yields "mov"; a path with no dot gives lastIndexOf
                // -1, so the whole path becomes the extension and falls to the error branch below.
                String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                Dbug.w(TAG, "===type=" + extension);
                DPFileInfo fileInfo = new DPFileInfo();
                // 0 and 1 are pictures, 2 and 3 are videos
                int kind = -1;
                switch (extension) {
                    case "avi":
                        kind = 3;
                        break;
                    case "jpg":
                        kind = 1;
                        break;
                    case "mov":
                        kind = 2;
                        break;
                    case "jpeg":
                        kind = 0;
                        break;
                    default:
                        break;
                }
                // Any extension outside the four listed fails the entire load rather than skipping
                // the entry.
                if (kind == 0 || kind == 1) {
                    fileInfo.setVideo(false);
                } else if (kind == 2) {
                    fileInfo.setVideo(true);
                } else if (kind == 3) {
                    fileInfo.setVideo(true);
                } else {
                    Dlog.e(TAG, "error:" + extension);
                    notifyResult(resultCallback, false);
                    return;
                }
                // optInt and optLong return 0 for absent keys, so missing numeric fields become
                // zero instead of failing.
                fileInfo.setType(fileObject.optInt("y"));
                fileInfo.setDuration(fileObject.optInt("d"));
                fileInfo.setHeight(fileObject.optInt("h"));
                fileInfo.setWidth(fileObject.optInt("w"));
                fileInfo.setRate(fileObject.optInt("p"));
                // For "/DCIM/REC0001.MOV" the name is "REC0001.MOV"; a path without a slash is
                // used whole.
                fileInfo.setName(path.substring(path.lastIndexOf("/") + 1));
                fileInfo.setPath(fileObject.optString("f"));
                fileInfo.setCreateTime(fileObject.optString("t"));
                fileInfo.setFileEndTime(fileObject.optString("e"));
                fileInfo.setSize(fileObject.optLong("s"));
                Date date = null;
                if (fileObject.has("c")) {
                    fileInfo.setCameraType(fileObject.optString("c"));
                }
                // A missing or malformed "t" parses as an empty or bad string, so date stays null
                // and neither start nor end time is set.
                try {
                    date = timestampFormat.parse(fileObject.optString("t"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar startCalendar = Calendar.getInstance();
                if (date != null) {
                    startCalendar.setTime(date);
                    fileInfo.setStartTime(startCalendar);
                } else {
                    Dlog.e(TAG, "Parse start time string fail!");
                }
                Calendar endCalendar = Calendar.getInstance();
                if (date != null) {
                    endCalendar.setTime(date);
                    // The lenient calendar carries overflow of SECOND into
                    // larger fields, so a start of 12:00:50 with a duration of 30 gives an end of
                    // 12:01:20.
                    endCalendar.set(Calendar.SECOND, endCalendar.get(Calendar.SECOND) + fileInfo.getDuration());
                    fileInfo.setEndTime(endCalendar);
                } else {
                    Dlog.e(TAG, "Parse end time string fail!");
                }
                fileInfo.setCachePath(CameraUtil.getCachePath(fileInfo));
                files.add(fileInfo);
            }
            // The new list is published before the result is posted, so the callback sees it
            // through getFileList.
            setFileList(files);
            CameraUtil.cacheFileList(files);
            notifyResult(resultCallback, Boolean.TRUE);
            return;
        }
        // With no stored text this throws on the worker thread instead of posting a result.
        throw new NullPointerException("JSon data is null");
    }

    public final void setFileList(List<DPFileInfo> list) {
        synchronized (this) {
            this.fileList = list;
        }
    }

    /**
     * Returns the stored list itself, not a filtered result, so later clearing affects what the
     * caller holds.
     */
    public List<DPFileInfo> getFileList() {
        List<DPFileInfo> list;
        synchronized (this) {
            list = this.fileList;
        }
        return list;
    }

    /**
     * Picks entries whose isVideo flag is false, that is the jpg and jpeg files from a parse.
     */
    public List<DPFileInfo> getNonVideoFiles() {
        synchronized (this) {
            if (!TextUtils.isEmpty(jsonData)) {
                ArrayList<DPFileInfo> result = new ArrayList<>();
                for (int i = 0; i < this.fileList.size(); i++) {
                    if (!this.fileList.get(i).isVideo()) {
                        result.add(this.fileList.get(i));
                    }
                }
                return result;
            }
            throw new NullPointerException("JSon data is null");
        }
    }

    public List<DPFileInfo> getVideoFiles() {
        synchronized (this) {
            if (!TextUtils.isEmpty(jsonData)) {
                ArrayList<DPFileInfo> result = new ArrayList<>();
                for (int i = 0; i < this.fileList.size(); i++) {
                    if (this.fileList.get(i).isVideo()) {
                        result.add(this.fileList.get(i));
                    }
                }
                return result;
            }
            throw new NullPointerException("JSon data is null");
        }
    }

    /**
     * Keeps video entries whose "y" value read into type is 1; getVideosOfType2 does the same for
     * 2.
     */
    public List<DPFileInfo> getVideosOfType1() {
        synchronized (this) {
            if (!TextUtils.isEmpty(jsonData)) {
                ArrayList<DPFileInfo> result = new ArrayList<>();
                for (int i = 0; i < this.fileList.size(); i++) {
                    if (this.fileList.get(i).isVideo() && this.fileList.get(i).getType() == 1) {
                        result.add(this.fileList.get(i));
                    }
                }
                return result;
            }
            throw new NullPointerException("JSon data is null");
        }
    }

    public List<DPFileInfo> getVideosOfType2() {
        synchronized (this) {
            if (!TextUtils.isEmpty(jsonData)) {
                ArrayList<DPFileInfo> result = new ArrayList<>();
                for (int i = 0; i < this.fileList.size(); i++) {
                    if (this.fileList.get(i).isVideo() && this.fileList.get(i).getType() == 2) {
                        result.add(this.fileList.get(i));
                    }
                }
                return result;
            }
            throw new NullPointerException("JSon data is null");
        }
    }

    /**
     * With a null callback nothing is posted, so a failure then leaves the list untouched.
     */
    public final void notifyResult(final ResultCallback<Boolean> resultCallback, final Boolean result) {
        if (resultCallback != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The clear runs when the posted task executes and empties whatever list is
                    // current at that moment.
                    if (!result) {
                        DPFileListManager.this.fileList.clear();
                    }
                    resultCallback.onResult(result);
                }
            });
        }
    }

    /**
     * After this, the filter getters throw until new text is loaded or generated.
     */
    public void clear() {
        jsonData = null;
        List<DPFileInfo> list = this.fileList;
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Linear scan returning the first entry whose stored path equals the argument exactly; an
     * empty list or path gives null.
     */
    public DPFileInfo findByPath(String path) {
        if (this.fileList != null && this.fileList.size() > 0 && !TextUtils.isEmpty(path)) {
            for (int i = 0; i < this.fileList.size(); i++) {
                DPFileInfo fileInfo = this.fileList.get(i);
                if (path.equals(fileInfo.getPath())) {
                    return fileInfo;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds one record from a single JSON object, returning null for empty text, invalid JSON, a
     * missing path or an unknown extension.
     */
    public static DPFileInfo parseFileInfo(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                String path = json.optString("f");
                if (!TextUtils.isEmpty(path)) {
                    // The extension is lowercased here, so only the lowercase cases in the switch
                    // below can match it.
                    String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                    DPFileInfo fileInfo = new DPFileInfo();
                    switch (extension) {
                        case "jpeg":
                        case "JPEG":
                        case "jpg":
                        case "JPG":
                            fileInfo.setVideo(false);
                            break;
                        case "mov":
                        case "MOV":
                        case "avi":
                            fileInfo.setVideo(true);
                            break;
                        default:
                            Dlog.e(TAG, "error:" + extension);
                            return null;
                    }
                    fileInfo.setType(json.optInt("y"));
                    fileInfo.setDuration(json.optInt("d"));
                    fileInfo.setHeight(json.optInt("h"));
                    fileInfo.setWidth(json.optInt("w"));
                    fileInfo.setRate(json.optInt("p"));
                    fileInfo.setName(path.substring(path.lastIndexOf("/") + 1));
                    fileInfo.setPath(json.optString("f"));
                    fileInfo.setCreateTime(json.optString("t"));
                    fileInfo.setFileEndTime(json.optString("e"));
                    fileInfo.setSize(json.optLong("s"));
                    Date date = null;
                    if (json.has("c")) {
                        fileInfo.setCameraType(json.optString("c"));
                    }
                    // Unlike parseJSon, start and end times are set only for videos, so picture
                    // records from this method never get them.
                    if (fileInfo.isVideo()) {
                        try {
                            date = timestampFormat.parse(json.optString("t"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar startCalendar = Calendar.getInstance();
                        if (date != null) {
                            startCalendar.setTime(date);
                            fileInfo.setStartTime(startCalendar);
                        } else {
                            Dlog.e(TAG, "Parse start time string fail!");
                        }
                        Calendar endCalendar = Calendar.getInstance();
                        if (date != null) {
                            endCalendar.setTime(date);
                            // Second overflow rolls into the minute and higher fields, as in the
                            // list parse.
                            endCalendar.set(Calendar.SECOND, endCalendar.get(Calendar.SECOND) + fileInfo.getDuration());
                            fileInfo.setEndTime(endCalendar);
                        } else {
                            Dlog.e(TAG, "Parse end time string fail!");
                        }
                    }
                    fileInfo.setCachePath(CameraUtil.getCachePath(fileInfo));
                    return fileInfo;
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Writes the list in the same key format that parseJSon reads; a null list gives an empty
     * string, which leaves later filter calls throwing.
     */
    public static String toJSonString(List<DPFileInfo> list) {
        String result;
        if (list != null) {
            if (list.size() > 0) {
                String json = "{\"file_list\": [";
                for (int i = 0; i < list.size(); i++) {
                    DPFileInfo fileInfo = list.get(i);
                    if (fileInfo != null) {
                        // Duration and size are written as quoted strings; org.json's optInt and
                        // optLong accept numeric strings, so these fields parse back as numbers.
                        json = json + "{\n\"y\" : " + fileInfo.getType() + ",\n\"f\" : \"" + fileInfo.getPath() + "\",\n\"t\" : \"" + fileInfo.getCreateTime() + "\",\n\"e\" : \"" + fileInfo.getFileEndTime() + "\",\n\"d\" : \"" + fileInfo.getDuration() + "\",\n\"h\" : " + fileInfo.getHeight() + ",\n\"w\" : " + fileInfo.getWidth() + ",\n\"p\" : " + fileInfo.getRate() + ",\n\"c\" : " + fileInfo.getCameraType() + ",\n\"s\" : \"" + fileInfo.getSize() + "\"\n}";
                        if (i != list.size() - 1) {
                            json = json + ",\n";
                        }
                    }
                }
                result = json + "\n]}";
            } else {
                // An empty list still produces a valid object with an empty "file_list" array.
                result = "{\"file_list\": []}";
            }
        } else {
            result = "";
        }
        // Storing the text makes the filter getters usable even though fileList itself is not
        // changed here.
        jsonData = result;
        return result;
    }
}
