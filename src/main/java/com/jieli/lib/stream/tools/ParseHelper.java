/*
 * Fetches JSON text files from the device over HTTP on port 8080, parses them into menu,
 * device-version, video and capture models kept mostly in static fields, and writes a time-ordered
 * list of video paths back to the device as vf_order.txt over FTP. Each request method takes the
 * device IP from CommandHub, builds a one-shot Volley queue, stores the raw response, parses it,
 * and reports through ResponseListener. The video path runs requestVideoInfoText, then
 * VideoOrderUploader on its own thread (parse into videoInfoMap and sortedVideos, build
 * sortedVideoBuilder, upload). requestCaptureText merges capture times into sortedVideos, so it
 * only has videos to mark after the video list has been parsed. Menu queries read the static menus
 * list filled by parseDescriptionText, with "-404" marking an absent command or parent number.
 */
package com.jieli.lib.stream.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.lib.stream.beans.CaptureInfo;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.beans.MenuInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.util.Dbug;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * 解析帮助
 */

public class ParseHelper {

    /**
     * Holder for the lazily created singleton; volatile so a thread that reads a non-null
     * reference also sees the finished construction, which the double-checked lock in getInstance
     * relies on.
     */
    public static volatile ParseHelper instance;
    public static final String TAG = ParseHelper.class.getSimpleName();
    ///当前的父节点的序号
    public String currentParentNum = "-404";
    ///按模式筛选的菜单列表
    public List<MenuInfo> menuList = new ArrayList<>();
    ///设备版本信息
    public static DeviceVersionInfo deviceVersionInfo;
    ///菜单列表
    public static List<MenuInfo> menus = new ArrayList<>();
    ///菜单文件内容
    public static String descriptionText = null;
    ///video_info文件的内容
    public static String videoInfoText = null;
    ///capture_info文件的内容
    public static String captureText = null;
    ///显示完整的设备信息的内容
    public static String deviceVersionMsg = null;
    ///视频基本信息的map
    public static Map<String, VideoInfo> videoInfoMap = new HashMap<>();
    ///按时间顺序排序的视频列表
    public static List<VideoInfo> sortedVideos = new ArrayList<>();
    ///与video_info文件对应的capture信息列表
    public static List<CaptureInfo> captureInfoList = new ArrayList<>();
    ///序列化排序的视频列表
    public static StringBuilder sortedVideoBuilder = new StringBuilder();
    /**
     * FTP credentials read by uploadOrderFile through the getters; setFtpAccount replaces both
     * together and, being static, affects every caller.
     */
    public static String ftpAccount = "FTPX";
    public static String ftpPassword = "YOUR_FTP_PASSWORD";
    /** 解析视频中的时间的格式器 */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Double-checked locking: the unlocked check skips the lock once created, and the second check
     * inside the lock stops two racing threads from each building an instance. Only
     * currentParentNum and menuList live on the instance; everything else is static and shared.
     */
    public static ParseHelper getInstance() {
        if (instance == null) {
            synchronized (ParseHelper.class) {
                if (instance == null) {
                    instance = new ParseHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the raw menu description JSON that parseDescriptionText later reads; returns the same
     * string so a caller can use it inline.
     */
    public static String setDescriptionText(String str) {
        descriptionText = str;
        return descriptionText;
    }

    /**
     * Keeps the raw video_info text for callers; parsing uses the response handed to
     * VideoOrderUploader, not this field.
     */
    public static String setVideoInfoText(String str) {
        videoInfoText = str;
        return videoInfoText;
    }

    /**
     * Receives the capture text after requestCaptureText has trimmed its trailing comma.
     */
    public static String setCaptureText(String str) {
        captureText = str;
        return captureText;
    }

    /**
     * Raw device-version JSON, kept alongside the parsed DeviceVersionInfo.
     */
    public static String setDeviceVersionMsg(String str) {
        deviceVersionMsg = str;
        return deviceVersionMsg;
    }

    /**
     * The live map keyed by each video's "t" time string, not a copy; parseVideoFileList clears it
     * before each parse.
     */
    public static Map getVideoInfoMap() {
        return videoInfoMap;
    }

    /**
     * Returns the shared sortedVideos list itself, so clearing or editing it changes what every
     * other method sees.
     */
    public static List getVideoInfos() {
        return sortedVideos;
    }

    public static List getCaptureInfos() {
        return captureInfoList;
    }

    public static String getFtpAccount() {
        return ftpAccount;
    }

    public static String getFtpPassword() {
        return ftpPassword;
    }

    /**
     * Returns the text after the last slash, e.g. "DCIM/1/a.mov" gives "a.mov" and "dir/" gives an
     * empty string. A path with no slash returns null rather than the path itself.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        }
        return null;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Strips brackets and double quotes, then splits on commas without trimming. For example
     * "[\"1.0\",\"2.0\"]" becomes {"2.0","1.0"} after the descending sort; a value with no comma
     * comes back as a one-element array, unsorted.
     */
    public static String[] parseVersionArray(String str) {
        if (TextUtils.isEmpty(str)) {
            Dbug.e(TAG, "parseAndroidVersions Parameter is empty!");
            return null;
        }
        if (str.contains("[")) str = str.replace("[", "");
        if (str.contains("]")) str = str.replace("]", "");
        if (str.contains("\"")) str = str.replace("\"", "");
        String tempStr[] = null;
        if (str.contains(",")) {
            tempStr = str.split(",");
            tempStr = sortDescending(tempStr);
        } else {
            tempStr = new String[1];
            tempStr[0] = str;
        }
        return tempStr;
    }

    /**
     * Replaces the shared version info; a null argument clears it, which happens when parsing
     * fails.
     */
    public static DeviceVersionInfo setDeviceVersionInfo(DeviceVersionInfo deviceVersionInfo) {
        ParseHelper.deviceVersionInfo = deviceVersionInfo;
        return ParseHelper.deviceVersionInfo;
    }

    /**
     * Turns each file_list object into a VideoInfo: "f" is the full path, "t" the start time as
     * yyyyMMddHHmmss, "d" the duration in seconds, "y" the type and lock flag, "r" the rate. Each
     * video goes into videoInfoMap under its "t" string, the time strings are sorted newest first,
     * and videos are appended in that order to sortedVideos. The path string in sortedVideoBuilder
     * is built last, and the sorted time strings are returned.
     */
    public static String[] parseVideoArray(JSONArray array) {
        // One slot per JSON entry; a slot stays null when its entry has no "t" or parsing stops
        // early, and the sort pushes those nulls to the end.
        String[] tempArr = new String[array.length()];
        JSONObject temp;
        try {
            for (int j = 0; j < array.length(); j++) {
                temp = array.getJSONObject(j);
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setIsCapture(false);
                // The name is derived from the same "f" value that the next block stores whole as
                // the path.
                if (temp.has("f")) {  // 文件名称
                    videoInfo.setFileName(getFileNameFromPath(temp.getString("f")));
                }
                if (temp.has("f")) {  //文件所在的路径
                    videoInfo.setFilePath(temp.getString("f"));
                }
                if (temp.has("t")) { //视频创建日期
                    videoInfo.setCreateDate(temp.getString("t"));
                }
                if (temp.has("d")) {  //视频的播放时长
                    // The duration arrives as a string and is converted to an int here.
                    videoInfo.setDuration(Integer.valueOf(temp.getString("d")));
                }
                Date startDate = null;
                try {
                    // getString throws JSONException when "t" is absent; only ParseException is
                    // caught here, so that exception reaches the outer catch and the remaining
                    // entries are not parsed.
                    startDate = dateFormat.parse(temp.getString("t")); //视频开始时间
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar startTime = Calendar.getInstance();
                if (startDate != null) {
                    startTime.setTime(startDate);
                    videoInfo.setStartTime(startTime);
                } else {
                    Dbug.e(TAG, "Parse start time string fail!");
                }
                Calendar endTime = Calendar.getInstance();
                if (startDate != null) {
                    endTime.setTime(startDate);
                    // End time is start plus duration seconds. Calendar is lenient by default, so
                    // overflow rolls forward: a start of 12:00:50 with d=30 sets the second field
                    // to 80, which normalizes to 12:01:20.
                    endTime.set(Calendar.SECOND, endTime.get(Calendar.SECOND) + videoInfo.getDuration());
                    videoInfo.setEndTime(endTime);
                } else {
                    Dbug.e(TAG, "Parse end time string fail!");
                }
                // The raw value is kept as the type; only 0 and 1 change the lock flag, and any
                // other value leaves it at its default.
                if (temp.has("y")) { //是否锁定
                    videoInfo.setType(temp.getInt("y"));
                    if (temp.getInt("y") == 0) {
                        videoInfo.setIsLocked(false);
                    } else if (temp.getInt("y") == 1) {
                        videoInfo.setIsLocked(true);
                    }
                }
                if (temp.has("r")) {
                    videoInfo.setRate(temp.getInt("r"));
                }
                if (temp.has("t")) {
                    if (videoInfoMap != null) {
                        // Two entries with the same time string leave only the later VideoInfo in
                        // the map; the array still holds both strings, and the contains check
                        // below stops that object being added twice.
                        videoInfoMap.put(temp.getString("t"), videoInfo);
                    }
                    tempArr[j] = temp.getString("t");
                }
                Dbug.w(TAG, "videoInfo string = " + videoInfo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed-width yyyyMMddHHmmss strings compare in the same order as the times they encode,
        // so a descending string sort puts the newest video first.
        tempArr = sortDescending(tempArr);//对视频的时间进行降序排序
        if (tempArr != null) {
            for (String time : tempArr) {
                if (!TextUtils.isEmpty(time)) {
                    if (videoInfoMap != null && videoInfoMap.size() > 0) {
                        VideoInfo videoInfo = videoInfoMap.get(time);
                        // This method adds to sortedVideos without clearing it; parseVideoFileList
                        // clears it before calling. contains relies on VideoInfo's equals.
                        if (videoInfo != null && !sortedVideos.contains(videoInfo)) {
                            sortedVideos.add(videoInfo);
                        }
                    }
                }
            }
        }
        // Walks sortedVideos from the end, so the builder lists the oldest video first, and the
        // paths are concatenated with no separator: newest-first [b, a] yields "ab".
        // getSelectVideoIndexInTxt computes offsets against exactly this layout.
        sortedVideoBuilder = new StringBuilder(); //按时间排序后的文件的路径字符串
        if (sortedVideos.size() > 0) {
            for (int i = sortedVideos.size() - 1; i >= 0; i--) {
                VideoInfo videoInfo = sortedVideos.get(i);
                if (videoInfo != null) {
                    String path = videoInfo.getFilePath();
                    if (!TextUtils.isEmpty(path)) {
                        if (TextUtils.isEmpty(sortedVideoBuilder.toString())) {
                            sortedVideoBuilder.append(path);
                        } else {
                            sortedVideoBuilder.append(path);
                        }
                    }
                }
            }
        }
        // The returned array is the sorted time strings, newest first with any nulls last; callers
        // here ignore it and use the static fields instead.
        return tempArr;
    }

    /**
     * Reads product_type, match_app_type, firmware_version and match_android_version; a missing
     * key leaves that field unset. Empty input or invalid JSON returns null.
     */
    public static DeviceVersionInfo parseDeviceVersionText(String str) {
        JSONObject temp;
        DeviceVersionInfo info = new DeviceVersionInfo();
        if (TextUtils.isEmpty(str)) {
            Dbug.e(TAG, "parseVideoInfoText: dataString is null");
            return null;
        }
        try {
            temp = new JSONObject(str);
            if (temp.has("product_type")) {   //产品类型
                info.setProductType(temp.getString("product_type"));
            }
            if (temp.has("match_app_type")) {  //支持的APP软件类型版本
                // org.json's getString on an array value returns its JSON text, such as ["a","b"],
                // which parseVersionArray then strips of brackets and quotes.
                String[] types = parseVersionArray(temp.getString("match_app_type"));
                if (types != null) {
                    info.setAppTypes(types);
                }
            }
            if (temp.has("firmware_version")) { //固件版本
                info.setFirmwareVersion(temp.getString("firmware_version"));
            }
            if (temp.has("match_android_version")) { //APP安卓端版本
                String[] versions = parseVersionArray(temp.getString("match_android_version"));
                if (versions != null) {
                    info.setAndroidVersions(versions);
                }
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            Dbug.e(TAG, "String transform json failed! JSONException : " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the entries of the given mode whose command number is not "-404". The result is the
     * reused instance field menuList, cleared on each call, so a list returned earlier changes
     * when this is called again.
     */
    public List<MenuInfo> getMenuData(String mode) {
        if (TextUtils.isEmpty(mode)) {
            Dbug.e(TAG, "Mode is null");
            return null;
        }
        menuList.clear();
        List<MenuInfo> list = menus;
        if (list == null) {
            Dbug.e(TAG, "List is null");
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            String num = list.get(i).getCmdNumber();
            // Calling equals on mode rather than on getMode() means an entry with a null mode is
            // simply skipped.
            if (mode.equals(list.get(i).getMode()) && !"-404".equals(num)) {
                menuList.add(list.get(i));
            }
        }
        return menuList;
    }

    /**
     * Returns the children of one parent in one mode as a fresh list each call. A parentNum of
     * "-404" means no parent and returns null at once.
     */
    public List<MenuInfo> getMenuData(String mode, String parentNum) {
        // 先判断 mode 和 parentNum
        if (TextUtils.isEmpty(mode)) {
            Dbug.e(TAG, "Mode is null");
            return null;
        }
        if ("-404".equals(parentNum)) {
            Dbug.e(TAG, "parentNumber is null");
            return null;
        }
        List<MenuInfo> temp = new ArrayList<>();
        List<MenuInfo> menuInfoList = menus;
        for (int i = 0; i < menuInfoList.size(); i++) {
            String parentNumber = menuInfoList.get(i).getParentNum();//父类节点的序号
            if (mode.equals(menuInfoList.get(i).getMode()) && !"-404".equals(parentNumber) && parentNumber.equals(parentNum)) {
                temp.add(menuInfoList.get(i));
            }
        }
        return temp;
    }

    /**
     * Gives the character offset in the getSortedVideo string just past the matching path: it adds
     * path lengths oldest first and stops after the match. With "a/1.mov" then "a/2.mov", the name
     * "a/2.mov" gives 7 + 7 = 14. No match returns the total length; an empty name returns 0.
     */
    public int getSelectVideoIndexInTxt(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        int videoIndex = 0;
        if (sortedVideos != null && sortedVideos.size() > 0) {
            for (int m = sortedVideos.size() - 1; m >= 0; m--) {
                VideoInfo videoInfo = sortedVideos.get(m);
                if (videoInfo != null) {
                    String path = videoInfo.getFilePath();
                    if (!TextUtils.isEmpty(path)) {
                        videoIndex += path.length();
                        if (name.equals(path)) {
                            break;
                        }
                    }
                }
            }
        }
        return videoIndex;
    }

    /**
     * Instance access to the static info set by requestDeviceVersionText.
     */
    public DeviceVersionInfo getDeviceVersionInfo() {
        return deviceVersionInfo;
    }

    public String getDeviceVersionMsg() {
        return deviceVersionMsg;
    }

    public List<CaptureInfo> getCaptureInfoList() {
        return captureInfoList;
    }

    /**
     * 通过父节点序号和id获得菜单对象
     */
    public MenuInfo getMenuInfo(String mode, String parentNumber, String num) {
        // Finds the entry in mode whose parent number and id match, marks it selected and returns
        // it. Unlike updateState it does not clear the siblings' selection. num must be numeric,
        // since the parseInt below is not guarded.
        if (TextUtils.isEmpty(mode)) {
            Dbug.e(TAG, "===getImageName: mode is null");
            return null;
        }
        List<MenuInfo> menuInfoList = menus;
        int n = Integer.parseInt(num);
        for (int i = 0; i < menuInfoList.size(); i++) {
            String parentNum = menuInfoList.get(i).getParentNum();//父类节点的序号
            int id = menuInfoList.get(i).getId();
            if (mode.equals(menuInfoList.get(i).getMode()) && !"-404".equals(parentNum) && parentNum.equals(parentNumber) && id == n) {
                menuInfoList.get(i).setSelected(true);
                return menuInfoList.get(i);
            }
        }
        return null;
    }

    /**
     * Instance method that writes the static credentials, so the change applies to every later
     * upload.
     */
    public void setFtpAccount(String ftpAccount, String ftpPassword) {
        ParseHelper.ftpAccount = ftpAccount;
        ParseHelper.ftpPassword = ftpPassword;
    }

    /**
     * 更新当前页面选中的状态
     *
     * @param cmdNumber 被选定菜单的父菜单的编号
     * @param num       该菜单的序号
     */
    public void updateState(String cmdNumber, String num) {
        // Runs in two passes over menus. The first selects the child of cmdNumber whose id equals
        // num and deselects its siblings. The second copies that child's look to the parent whose
        // command number is cmdNumber: its image name if set, otherwise its fetched state bitmap,
        // otherwise the state image "0".
        MenuInfo temp = null;
        if ("-404".equals(cmdNumber)) {
            Dbug.w(TAG, "updateContent: cmdNumber is -404");
            return;
        }
        int n = 0;
        List<MenuInfo> menuInfoList = menus;
        try {
            // A non-numeric num returns here before any selection has changed.
            n = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            Dbug.e(TAG, "NumberFormatException=" + num);
            e.printStackTrace();
            return;
        }
        for (MenuInfo menuInfo : menuInfoList) {
            if (!"-404".equals(menuInfo.getParentNum())) {
                if (menuInfo.getParentNum().equals(cmdNumber)) {
                    if (n == menuInfo.getId()) {
                        menuInfo.setSelected(true);
                        temp = menuInfo;
                    } else {
                        menuInfo.setSelected(false);
                    }
                }
            }
        }
        // No child matched, so every sibling is now deselected and the parent's state image is
        // left as it was.
        if (temp == null) {
            Dbug.e(TAG, "MenuInfo temp:null");
            return;
        }
        for (MenuInfo menuInfo : menuInfoList) {
            if (!"-404".equals(menuInfo.getCmdNumber())) {
                if (menuInfo.getCmdNumber().equals(cmdNumber)) {
                    // Priority order: the child's image name, then its downloaded bitmap, then the
                    // fallback "0".
                    if (TextUtils.isEmpty(temp.getImage())) {
                        if (temp.getStateBitmap() != null) {
                            menuInfo.setStateBitmap(temp.getStateBitmap());
                        } else {
                            menuInfo.setStateImage("0");
                        }
                    } else {
                        menuInfo.setStateImage(temp.getImage());
                    }
                    // Only the first parent entry with this command number is updated.
                    break;
                }
            }
        }
    }

    /**
     * 降序排列
     *
     * @param arr 待排序数组
     * @return 排序完成的数组
     */
    public static String[] sortDescending(String[] arr) {
        // Bubble sort in place by String.compareTo, largest first; the same array is returned.
        // Null elements go last. Example: {"b","c","a"} becomes {"c","b","a"}.
        if (arr == null || arr.length == 0) {
            return arr;
        }
        // After outer pass i the smallest remaining value, or a null, has sunk to index arr.length
        // - i - 1, so each pass can stop one place earlier.
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr.length - i - 1; j++) {
                if (arr[j] == null || (arr[j + 1] != null && arr[j].compareTo(arr[j + 1]) < 0)) {
                    String temp = arr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = temp;
                }
            }
        }
        return arr;
    }

    /**
     * 把从Capture.txt中当中的时间添加到所有有交集部分的视频当中去
     *
     * @param videoInfos   所有的视频列表
     * @param cInfo        解析到的captureInfo列表
     * @param captureGate 截取的时间范围
     */
    private List<VideoInfo> mergeCaptureTimes(List<VideoInfo> videoInfos, List<CaptureInfo> cInfo, int captureGate) {
        // For each capture time it builds a window of plus or minus captureGate seconds and looks
        // for videos whose start-to-end span touches it, bounds included. The list is changed in
        // place and returned; null videos give null and null captures return the list unchanged.
        Dbug.w(TAG, "changeVideoInfo ===============001");
        if (videoInfos == null) {
            return null;
        }
        if (cInfo == null) {
            return videoInfos;
        }
        Dbug.w(TAG, "changeVideoInfo ===============002 cInfo size : " + cInfo.size());
        for (CaptureInfo captureInfo : cInfo) {
            //一个Calendar对象就可以表示一个范围内的某个时间
            Calendar leftTime = null, rightTime = null, captureTime = null;
            captureTime = captureInfo.getCaptureTime(); //取出这个截取时间
            if (captureTime == null) continue;
            leftTime = Calendar.getInstance();
            rightTime = Calendar.getInstance();
            leftTime.setTime(captureTime.getTime());
            // Lenient Calendar rolls a negative second back into the previous minute: 12:00:03
            // with a gate of 5 becomes 11:59:58.
            leftTime.set(Calendar.SECOND, leftTime.get(Calendar.SECOND) - captureGate); //这是截取时间的左端范围
            rightTime.setTime(captureTime.getTime());
            rightTime.set(Calendar.SECOND, rightTime.get(Calendar.SECOND) + captureGate); // 这是截取时间的右端范围
            Dbug.w(TAG, "changeVideoInfo ===============captureTime : " + captureTime.getTime().toString());
            Dbug.w(TAG, "changeVideoInfo ===============leftTime : " + leftTime.getTime().toString());
            Dbug.w(TAG, "changeVideoInfo ===============rightTime : " + rightTime.getTime().toString());
            for (VideoInfo videoInfo : videoInfos) {
                Calendar startTime = videoInfo.getStartTime();
                Calendar endTime = videoInfo.getEndTime(); // 得到视频的起始与终点的时间
                if (startTime == null || endTime == null) continue;
                // Windows and spans overlap when the window starts no later than the video ends
                // and ends no earlier than it starts. Capture 12:00:10 with gate 5 gives 12:00:05
                // to 12:00:15, which overlaps a 12:00:00 to 12:00:08 video.
                boolean overlaps = (leftTime.compareTo(endTime) <= 0) && (rightTime.compareTo(startTime) >= 0);
                if (!overlaps) continue;
                // The first unflagged overlapping video gets the flag and a window clipped to its
                // own bounds, so in the example above it gets 12:00:05 and 12:00:08. The break
                // then stops this capture from reaching any later video.
                if (!videoInfo.getIsCapture()) {
                    Dbug.w(TAG, "video info set is capture flag!");
                    videoInfo.setIsCapture(true);
                    if (leftTime.compareTo(startTime) <= 0) {
                        leftTime = startTime;
                    }
                    videoInfo.addLeftCaptureTime(leftTime);
                    if (rightTime.compareTo(endTime) >= 0) {
                        rightTime = endTime;
                    }
                    videoInfo.addRightCaptureTime(rightTime);
                    break;
                }
                // A video already flagged by an earlier capture only gets bounds that are not
                // already in its lists; contains uses Calendar.equals. Unlike the branch above,
                // the loop then goes on to later videos.
                if (videoInfo.getLeftCaptureTime() != null && !videoInfo.getLeftCaptureTime().contains(leftTime)) {
                    if (leftTime.compareTo(startTime) <= 0) {
                        leftTime = startTime;
                    }
                    videoInfo.addLeftCaptureTime(leftTime);
                }
                if (videoInfo.getRightCaptureTime() != null && !videoInfo.getRightCaptureTime().contains(rightTime)) {
                    if (rightTime.compareTo(endTime) >= 0) {
                        rightTime = endTime;
                    }
                    videoInfo.addRightCaptureTime(rightTime);
                }
            }
        }
        return videoInfos;
    }

    /**
     * 解析菜单描述文本
     */
    private void parseDescriptionText(Context context) {
        String dataString = descriptionText;
        if (TextUtils.isEmpty(dataString)) {
            Dbug.w(TAG, "parseDescriptionText: dataString is null");
            return;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(dataString);
            Iterator<String> iterator = jsonObject.keys();
            if (menus.size() > 0) {
                menus.clear();
            }
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("state_mode")) //跳过state_mode节点
                    continue;
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    parseMenuArray(context, key, jsonArray, menus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析MenuInfo列表
     */
    private List<MenuInfo> parseMenuArray(Context context, String key, JSONArray array, List<MenuInfo> result) {
        JSONObject temp;
        try {
            for (int j = 0; j < array.length(); j++) {
                temp = array.getJSONObject(j);
                MenuInfo menuInfo = new MenuInfo();
                menuInfo.setMode(key);
                if (temp.has("text")) { //菜单上面显示的文字
                    menuInfo.setText(temp.getString("text"));
                }
                if (temp.has("menu_type")) {//菜单的类型
                    menuInfo.setMenuType(temp.optInt("menu_type"));
                }
                if (temp.has("cmd_num")) {//菜单的序号
                    menuInfo.setCmdNumber(temp.optString("cmd_num"));  //获得菜单对应的序号
                } else {  //子菜单,记录父节点序号
                    menuInfo.setParentNum(currentParentNum);
                }
                if (temp.has("content")) {  //里面含有子节点
                    // Read after the cmd_num block, so the children below are tagged with this
                    // item's number, or with the getter's current value if this item had no
                    // cmd_num.
                    currentParentNum = menuInfo.getCmdNumber();  //更新Parent的节点序号
                    JSONArray jsonArray = temp.optJSONArray("content");
                    parseMenuArray(context, key, jsonArray, result);
                }
                if (temp.has("id")) { //id值
                    menuInfo.setId(temp.optInt("id"));
                }
                if (temp.has("android_img")) { //android 手机端的图片
                    menuInfo.setImage(temp.optString("android_img"));
                }
                if (temp.has("url")) {
                    menuInfo.setUrl(temp.getString("url"));
                }
                if (temp.has("large_image_url")) {
                    menuInfo.setLargeImageUrl(temp.getString("large_image_url"));
                }
                // The mid image is fetched from the device asynchronously, so the bitmap reaches
                // menuInfo after this method has returned. Each item gets its own Volley queue,
                // stopped after its one response or error. Volley treats sizes 0, 0 as no scaling.
                // The URL is recorded only when an IP is known.
                if (temp.has("mid_image_url")) {  //中等图片的所在链接
                    String ip = CommandHub.getInstance().getDeviceIP();
                    if (!TextUtils.isEmpty(ip)) {
                        RequestQueue queue = Volley.newRequestQueue(context);
                        String url = "http://" + ip + ":8080/";
                        queue.add(new ImageRequest(url + temp.getString("mid_image_url"),
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        Dbug.d(TAG, "---onResponse() returned: test.png");
                                        menuInfo.setStateBitmap(response);
                                        queue.stop();
                                        queue.cancelAll(this); // 结束此请求队列
                                    }
                                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Dbug.e(TAG, "onErrorResponse=" + error);
                                queue.stop();
                                queue.cancelAll(this);
                            }
                        }));
                        menuInfo.setMiddleImageUrl(temp.getString("mid_image_url")); //设置中型图片的url链接
                    }
                }
                if (temp.has("small_image_url")) {
                    menuInfo.setSmallImageUrl(temp.getString("small_image_url"));
                }
                result.add(menuInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads "file_list" entries with a path "p" and a time "t" in yyyyMMddHHmmss; entries whose
     * time is missing or unparsable are dropped. Kept entries are appended to captureInfoList,
     * which requestCaptureText clears first, then merged into sortedVideos with captureTime as the
     * gate in seconds. The merge runs even when there is no file_list, but not when the text is
     * not valid JSON.
     */
    private void parseCaptureInfo(String captureText, int captureTime) {
        JSONObject temp;
        try {
            if (captureText == null || TextUtils.isEmpty(captureText)) {
                Dbug.e(TAG, "parseVideoInfoText: dataString is null");
                return;
            }
            temp = new JSONObject(captureText);
            Iterator<String> iterator = temp.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("file_list")) {
                    try {
                        JSONArray jsonArray = temp.getJSONArray("file_list");
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                CaptureInfo captureInfo = new CaptureInfo();
                                if (object.has("p")) {  //当前截取的文件所在的文本位置
                                    captureInfo.setFilePath(object.getString("p"));
                                }
                                if (object.has("t")) {  //截取的时间
                                    Date date = null;
                                    try {
                                        date = dateFormat.parse(object.getString("t")); //这是截取的时间
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Calendar cal = Calendar.getInstance();
                                    if (date != null) {
                                        cal.setTime(date);
                                        captureInfo.setCaptureTime(cal);
                                    } else {
                                        captureInfo.setCaptureTime(null);
                                    }
                                }
                                // Only entries with a parsed time are kept, so mergeCaptureTimes
                                // never receives a capture without a time from this source.
                                if (captureInfo.getCaptureTime() != null) {
                                    captureInfoList.add(captureInfo);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            //把截取时间合并到视频信息中
            sortedVideos = mergeCaptureTimes(sortedVideos, captureInfoList, captureTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把一个json对象的数组取出，并进行排序
     *
     * @param array jason中获得的数组
     * @return 排序后得到的一个字符串的数组
     */
    public static String[] parseVideoList(JSONArray array) {
        // Public entry to parseVideoArray used by the uploader thread; it fills the same static
        // map and lists.
        return parseVideoArray(array);
    }

    /**
     * Background thread that rebuilds the sorted video list from the downloaded JSON and uploads
     * the resulting path string as vf_order.txt by FTP, off the thread that received the HTTP
     * response. The listener is then called on this thread with the outcome.
     */
    public static class VideoOrderUploader extends Thread {

        public ResponseListener listener;
        public String jsonText;
        /**
         * Directory appended to the FTP working directory; requestVideoInfoText passes the
         * directory part of the video_info path.
         */
        public String remotePath;

        public VideoOrderUploader(ResponseListener listener, String jsonText, String path) {
            super();
            this.listener = listener;
            this.jsonText = jsonText;
            remotePath = path;
        }

        @Override
        public void run() {
            super.run();
            //把下载到的json文本数据按时间做降序排列
            parseVideoFileList(jsonText);
            //按降序排列的文件路径存放到设备上的目录下，命名为vf_order.txt
            boolean ret = uploadOrderFile();
            // Parsing errors are only logged, so the result reported here depends solely on the
            // upload.
            if (!ret) {
                Dbug.e(TAG, "Fail to store file to FTP server!");
                if (listener != null) {
                    // Looper.prepare and Looper.loop give this worker thread a message loop so the
                    // Handler can be created here. The listener therefore runs on this thread, not
                    // the main thread. Looper.loop() returns when the posted call quits this looper.
                    Looper.prepare(); //为当前线程对象准备绑定looper对象
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(false);
                            Looper.myLooper().quit();
                        }
                    });
                    Looper.loop();
                }
                return;
            }
            // Success path: the same one-shot looper pattern as the failure branch, posting true
            // instead of false.
            Dbug.e(TAG, "success to store file to FTP server!");
            if (listener != null) {
                Looper.prepare();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(true);
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        }

        /**
         * 把从URL获取到的json数据中的视频文件按时间做排列
         *
         * @param dataString 获取到的JSON数据字符串
         */
        private void parseVideoFileList(String dataString) {
            // Clears the shared map and list before checking the input, so empty or invalid text
            // leaves both empty. Only the "file_list" key is read; other keys are ignored.
            JSONObject temp;
            try {
                if (getVideoInfoMap() != null && getVideoInfoMap().size() > 0) {
                    getVideoInfoMap().clear();
                }
                if (getVideoInfos().size() > 0) {
                    getVideoInfos().clear();
                }
                if (dataString == null || TextUtils.isEmpty(dataString)) {
                    Dbug.e(TAG, "parseVideoInfoText: dataString is null");
                    return;
                }
                temp = new JSONObject(dataString);
                Iterator<String> iterator = temp.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("file_list")) { //所有的文件列表
                        try {
                            JSONArray array = temp.getJSONArray("file_list");
                            //把从json获取的数据按时间大小排列并返回一个string的数组
                            parseVideoList(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 把按降序排列的文件路径通过FTP存放到设备上的目录下，命名为vf_order.txt
         *
         * @return true：存放成功
         */
        private boolean uploadOrderFile() {
            // Connects, logs in, checks the reply code, switches to passive mode, moves to the
            // working directory plus remotePath, then stores getSortedVideo() as vf_order.txt in
            // binary mode. A failed login, a non-positive reply or a failed directory change
            // returns false. An IOException at a step is logged and the following steps still run.
            boolean ret = false;
            FTPClient ftpClient = new FTPClient();
            // FTP.DEFAULT_PORT is the standard control port 21, used when connect is given only a
            // host.
            ftpClient.setDefaultPort(FTP.DEFAULT_PORT);
            try {
                String ip = CommandHub.getInstance().getDeviceIP();
                if (TextUtils.isEmpty(ip)) {
                    Dbug.w(TAG, "Get device ip fail");
                    ip = app.camera2.CameraUtil.deviceAddress("192.168.1.1");
                }
                ftpClient.connect(ip);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (!ftpClient.login(getFtpAccount(), getFtpPassword())) { //登陆
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The reply code of the last command, here the login, decides whether the session can
            // go on.
            int reply = ftpClient.getReplyCode(); //检查连接状态,主要用来检查远程主机或者FTP服务器是否拒绝了客户端的连接
            Dbug.w(TAG, "reply=" + reply);
            if (!FTPReply.isPositiveCompletion(reply)) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Dbug.w(TAG, "Reply code is not a positive completion response.");
                return false;
            }
            // Passive mode has the client open the data connection to a port the server announces,
            // instead of the server connecting back to the phone.
            ftpClient.enterLocalPassiveMode();
            String path =null;
            try {
                path = ftpClient.printWorkingDirectory();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The remote directory is resolved against the server's reported working directory,
            // e.g. "/" plus "DCIM/1" gives "/DCIM/1".
            path += remotePath;
            try {
                if (!ftpClient.changeWorkingDirectory(path)) {
                    ftpClient.disconnect();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String info = ParseHelper.getInstance().getSortedVideo();
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = info.getBytes();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            try {
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A 5 MiB transfer buffer, far larger than the joined path string usually is.
            ftpClient.setBufferSize(1024 * 1024 * 5);
            try {
                // The early return inside this try still runs the finally block, so the stream is
                // closed and the session logged out and disconnected.
                ret = ftpClient.storeFile("vf_order.txt", inputStream);
                if (!ret) { //上传进行文件操作
                    Dbug.e(TAG, "upload vf_order.txt failed!");
                    return ret;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.logout(); //登出
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.disconnect(); //登出之后,关闭连接
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

    }

    /**
     * Single callback for every request here: true means the text was fetched, and for the
     * uploader that the file was stored.
     */
    public interface ResponseListener {
        void onResponse(boolean state);
    }

    /**
     * 访问CAPTURE.TXT文件的任务
     *
     * @param context      上下文
     * @param captureTime  截取的时间范围
     * @param listener     结果回调
     */
    public void requestCaptureText(Context context, int captureTime, ResponseListener listener) {
        String ip = CommandHub.getInstance().getDeviceIP();
        if (TextUtils.isEmpty(ip)) {
            Dbug.e(TAG, "requestCaptureText: get device ip fail!");
            if (listener != null) {
                listener.onResponse(false);
            }
            return;
        }
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ip + ":8080//DCIMA/CAPTURE.TXT";
        Dbug.e(TAG, "==========request url : " + url);
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                queue.cancelAll(this); // 结束此请求队列
                // The file is expected to end with a trailing comma before its closing brackets.
                // Everything from the last comma on is dropped and "]}" appended, so
                // {"file_list":[{..},{..},]} becomes {"file_list":[{..},{..}]}. A response with no
                // comma is kept as it is.
                String fileList = response.contains(",") ? response.substring(0, response.lastIndexOf(",")) + "]}" : response; //清除多余的逗号
                Dbug.e(TAG, "=============Capture fileList : " + fileList);
                setCaptureText(fileList);
                // Clearing before parsing makes captureInfoList hold only this response's captures
                // rather than adding to earlier ones.
                if (getCaptureInfos().size() > 0) {
                    getCaptureInfos().clear();
                }
                // With no listener the text is stored but never parsed, so neither captureInfoList
                // nor sortedVideos changes.
                if (listener != null) {
                    parseCaptureInfo(fileList, captureTime);
                    listener.onResponse(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Dbug.e(TAG, "Request failed:" + error);
                queue.stop();
                queue.cancelAll(this); // 结束此请求队列
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(request);
    }

    /**
     * 访问video_info.txt文件的任务
     *
     * @param context      上下文
     * @param videoTxtPath video.text所在URL的后半部分
     * @param listener     结果回调
     */
    public void requestVideoInfoText(Context context, String videoTxtPath, ResponseListener listener) {
        String ip = CommandHub.getInstance().getDeviceIP();
        if (TextUtils.isEmpty(ip)) {
            if (listener != null) {
                listener.onResponse(false);
            }
            Dbug.e(TAG, "requestVideoInfoText: get device ip fail!");
            return;
        }
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ip + ":8080/" + videoTxtPath;
        Dbug.e(TAG, "======== request url : " + url);
        StringRequest request = new StringRequest(url, // 所有文件的文本内容

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        queue.cancelAll(this); // 结束此请求队列
                        Dbug.e(TAG, "================== fileList : " + response);
                        setVideoInfoText(response);
                        if (listener != null) {
                            if (videoTxtPath.contains("/")) {
                                // The directory part of videoTxtPath is where vf_order.txt is
                                // uploaded. A path with no directory part, like "x.txt" or
                                // "/x.txt", skips the upload and reports failure.
                                String path = videoTxtPath.substring(0, videoTxtPath.lastIndexOf("/"));
                                if (TextUtils.isEmpty(path)) {
                                    listener.onResponse(false);
                                    return;
                                }
                                VideoOrderUploader uploader = new VideoOrderUploader(listener, response, path);
                                uploader.start();
                            } else {
                                listener.onResponse(false);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Dbug.e(TAG, "Request failed:" + error);
                queue.stop();
                queue.cancelAll(this); // 结束此请求队列
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        }
        );
        queue.add(request);
    }

    /**
     * 从Menu的url访问文件获取文本
     *
     * @param context  上下文
     * @param path     文件所在路径
     * @param listener 结果回调
     */
    public void requestDescriptionText(Context context, String path, ResponseListener listener) {
        String ip = CommandHub.getInstance().getDeviceIP();
        if (TextUtils.isEmpty(ip)) {
            if (listener != null) {
                listener.onResponse(false);
            }
            Dbug.e(TAG, "Get device ip fail");
            return;
        }
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ip + ":8080/" + path;
        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setDescriptionText(response);
                        queue.stop();
                        queue.cancelAll(this); // 结束此请求队列
                        if (listener != null) {
                            parseDescriptionText(context);
                            listener.onResponse(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Dbug.e(TAG, "Request failed:" + error);
                queue.stop();
                queue.cancelAll(this); // 结束此请求队列
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(request);
    }

    /**
     * 从设备获取设备版本信息的json文本
     *
     * @param context           上下文
     * @param deviceVersionPath 版本信息文件所在路径
     * @param listener          结果回调
     */
    public void requestDeviceVersionText(Context context, String deviceVersionPath, ResponseListener listener) {
        String ip = CommandHub.getInstance().getDeviceIP();
        if (TextUtils.isEmpty(ip)) {
            Dbug.e(TAG, "requestDeviceVersionText: get device ip fail.");
            if (listener != null) {
                listener.onResponse(false);
            }
            return;
        }

        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ip + ":8080/" + deviceVersionPath;
        Dbug.e(TAG, "======== request deviceVersion url : " + url);
        StringRequest request = new StringRequest(url, // 设备的基本信息json文本
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        queue.cancelAll(this); // 结束此请求队列
                        Dbug.e(TAG, "=============deviceVersion message : " + response);
                        setDeviceVersionMsg(response);
                        if (listener != null) {
                            setDeviceVersionInfo(parseDeviceVersionText(response));
                            // true is reported even when parsing returned null and cleared the
                            // stored info, so a true result does not guarantee
                            // getDeviceVersionInfo is non-null.
                            listener.onResponse(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Dbug.e(TAG, "Request deviceVersion failed:" + error);
                queue.stop();
                queue.cancelAll(this); // 结束此请求队列
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(request);
    }

    /**
     * The concatenated path string, oldest video first, that is uploaded as vf_order.txt and
     * indexed by getSelectVideoIndexInTxt.
     */
    public String getSortedVideo() {
        return sortedVideoBuilder.toString();
    }

    /**
     * Same shared list as getVideoInfos, typed; after requestCaptureText it carries the merged
     * capture flags and times.
     */
    public List<VideoInfo> getSortedVideos() {
        return sortedVideos;
    }
}
