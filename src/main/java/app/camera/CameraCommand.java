/*
 * Builds HTTP request URLs for a camera's CGI configuration endpoint and sends the GET that
 * returns the camera's text reply. Each command method builds one or two query parameters with
 * buildValueParam or buildPropertyParam, prefixes them with joinParams and passes the suffix to
 * buildUrl. buildUrl puts an address derived from the Wi-Fi DHCP gateway in front of the path and
 * action. Every command URL is null when getGatewayIp returns null, so callers must check it
 * before sendRequest. setResolutionUrl and setTimeUrl also store the value they send in the static
 * fields videoResolution and lastTime.
 */
package app.camera;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import app.camera2.CameraUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CameraCommand {

	/**
	 * These constants are public, static and not final, so reassigning one changes every URL built
	 * afterwards. The path keeps its leading slash because buildUrl appends it directly after the
	 * host.
	 */
	public static String CONFIG_PATH = "/cgi-bin/Config.cgi";
	public static String ACTION_SET = "set";
	public static String ACTION_GET = "get";
	public static String ACTION_DEL = "del";

	public static String NET = "Net";
	public static String PLAYBACK = "Playback";
	public static String NET_DEV_TYPE = "Net.Dev.1.Type";
	public static String AP = "AP";
	public static String RTSP_AV = "Camera.Preview.RTSP.av";
	public static String MJPEG_STATUS = "Camera.Preview.MJPEG.status.*";
	public static String VIDEO_RES = "Videores";
	public static String RESET = "reset";
	/**
	 * Holds the last resolution sent by setResolutionUrl; the initial value stays until that
	 * method runs.
	 */
	public static String videoResolution = "720P60fps";
	public static String RECORD = "record";
	public static String CAPTURE = "capture";
	public static String VIDEO = "Video";
	public static String HEARTBEAT = "heartbeat";
	public static String MENU = "Camera.Menu.*";
	/**
	 * Overwritten by setTimeUrl with the '$'-separated timestamp it sends.
	 */
	public static String lastTime = "2014/01/01 00:00:00";
	public static String PLAYBACK_MODE = "Playback";
	public static String LOOPING_VIDEO = "LoopingVideo";
	public static String SD_CARD = "SD0";
	public static String FACTORY_RESET = "FactoryReset";
	public static String GSENSOR = "Camera.Menu.GSensor";

	public static String SOUND_RECORD = "SoundRecord";

	public static URL buildUrl(String action, String param, String suffix) {
		URL url = null;
		try {
			String gatewayIp = getGatewayIp();
			if (gatewayIp != null) {
				url = new URL("http://" + gatewayIp + action + "?action="
						+ param + suffix);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Nothing is encoded here, so a property such as "Camera.Menu.*" reaches the query exactly as
	 * written.
	 */
	public static String buildPropertyParam(String param) {
		return "property=" + param;
	}

	/**
	 * Only the value is URL-encoded and the key is used verbatim. If encoding throws, null is
	 * returned, and joinParams then drops that parameter.
	 */
	public static String buildValueParam(String key, String value) {
		String ret = null;
		try {
			ret = "property=" + key + "&value="
					+ URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns null when there is no app context, no WifiManager, no DHCP info, or a gateway of 0.
	 * Otherwise the integer gateway goes through MainActivity.intToIp and then
	 * CameraUtil.deviceAddress.
	 */
	public static String getGatewayIp() {
		final Context context = MainActivity.getAppContext();
		if (context == null)
			return null;
		final WifiManager wifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return null;

		final DhcpInfo d = wifiManager.getDhcpInfo();
		if (null != d && 0 != d.gateway) {
			return CameraUtil.deviceAddress(MainActivity.intToIp(d.gateway));
		}
		return null;
	}

	/**
	 * Each non-null entry gets a leading '&', so {"a", null, "b"} gives "&a&b" and an empty array
	 * gives "". The leading '&' joins straight onto "?action=set" in buildUrl.
	 */
	public static String joinParams(String[] params) {
		String suffix = "";

		for (String str : params) {
			if (str != null) {
				suffix += "&" + str;
			}
		}

		return suffix;
	}

	/**
	 * Produces the query "action=set&property=Video&value=record".
	 */
	public static URL startRecordUrl() {
		String record = CameraCommand.buildValueParam(VIDEO, RECORD);
		String[] joinParams = { record };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	public static URL getMjpegStatusUrl() {
		String mjpegStatusParam = buildPropertyParam(MJPEG_STATUS);
		String[] joinParams = { mjpegStatusParam };

		return buildUrl(CONFIG_PATH, ACTION_GET, joinParams(joinParams));
	}

	public static URL playbackEnterUrl() {
		String mode = CameraCommand.buildValueParam(PLAYBACK_MODE, "enter");
		String[] joinParams = { mode };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	public static URL captureUrl() {
		String captureParam = CameraCommand.buildValueParam(VIDEO, CAPTURE);
		String[] joinParams = { captureParam };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	public static URL heartbeatUrl() {
		String heartbeat = CameraCommand.buildValueParam(PLAYBACK,
				HEARTBEAT);
		String[] joinParams = { heartbeat };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	public static URL setLoopingVideoUrl(String lv) {
		String ret = buildValueParam(LOOPING_VIDEO, lv);
		String[] joinParams = { ret };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	public static URL setGSensorUrl(String gSensor) {
		String ret = buildValueParam(GSENSOR, gSensor);
		String[] joinParams = { ret };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	/**
	 * A non-null res is sent as given and the position is ignored. With res null, position 1
	 * selects "720P30fps", and any position outside 0 to 3 falls back to "1080P30fps".
	 */
	public static URL setResolutionUrl(int position, String res) {
		if (res == null) {
			switch (position) {
			case 0:
				videoResolution = "1080P30fps";
				break;
			case 1:
				videoResolution = "720P30fps";
				break;
			case 2:
				videoResolution = "720P60fps";
				break;
			case 3:
				videoResolution = "VGA";
				break;
			default:
				videoResolution = "1080P30fps";
				break;
			}
		} else {
			videoResolution = res;
		}
		String resolution = CameraCommand.buildValueParam(VIDEO_RES,
				videoResolution);
		String[] joinParams = { resolution };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	/**
	 * The two parameters keep this order in the query:
	 * "&property=Net.Dev.1.Type&value=AP&property=Net&value=reset".
	 */
	public static URL resetNetworkUrl() {
		String netDevType = CameraCommand.buildValueParam(NET_DEV_TYPE,
				AP);
		String net = CameraCommand.buildValueParam(NET, RESET);

		String[] joinParams = { netDevType, net };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	/**
	 * The timestamp separates and ends every field with '$', and buildValueParam encodes each '$'
	 * as "%24".
	 */
	public static URL setTimeUrl() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$");
		Date curDate = c.getTime();
		lastTime = formatter.format(curDate);

		final String setTimeParam = CameraCommand.buildValueParam(
				"TimeSettings", lastTime);
		final String[] setTimeJoinParams = { setTimeParam };

		return buildUrl(CONFIG_PATH, ACTION_SET,
				joinParams(setTimeJoinParams));
	}

	public static URL getMenuUrl() {
		final String getMenuParam = CameraCommand.buildPropertyParam(MENU);
		final String[] getMenuJoinParams = { getMenuParam };

		return buildUrl(CONFIG_PATH, ACTION_GET,
				joinParams(getMenuJoinParams));
	}

	public static URL formatSdUrl() {
		String formatSD = CameraCommand.buildValueParam(SD_CARD, "format");
		String[] formatJoinParams = { formatSD };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(formatJoinParams));
	}

	public static URL deleteFileUrl(String file) {
		// '$' must be escaped in a replaceAll replacement because it otherwise marks a group
		// reference; "DCIM/x.MOV" becomes "DCIM$x.MOV". The path is not URL-encoded, and a null
		// file throws.
		String deleteFileParam = CameraCommand.buildPropertyParam(file.replaceAll("/", "\\$"));
		String[] deleteFileJoinParams = { deleteFileParam };

		return buildUrl(CONFIG_PATH, ACTION_DEL,
				joinParams(deleteFileJoinParams));
	}

	public static URL factoryResetUrl() {
		String factoryReset = CameraCommand.buildValueParam(
				FACTORY_RESET, "Camera");
		String[] factoryResetJoinParams = { factoryReset };

		return buildUrl(CONFIG_PATH, ACTION_SET,
				joinParams(factoryResetJoinParams));
	}

	public static URL getRtspUrl() {
		final String getRtspParam = CameraCommand.buildPropertyParam(RTSP_AV);
		final String[] getRtspJoinParams = { getRtspParam };

		return buildUrl(CONFIG_PATH, ACTION_GET,
				joinParams(getRtspJoinParams));
	}

	public static URL setSoundRecordUrl(String value) {
		String soundRecord = buildValueParam(SOUND_RECORD, value);
		String[] joinParams = { soundRecord };

		return buildUrl(CONFIG_PATH, ACTION_SET, joinParams(joinParams));
	}

	/**
	 * url must not be null, since it is logged before anything else. The body is returned only for
	 * HTTP 200; any other code or an IOException yields null.
	 */
	public static String sendRequest(URL url) {
		Log.i("CameraCommand", url.toString());

		final String resultData;
		HttpURLConnection conn = null;
		try {
			// This is a process-wide system property, so it affects every later HttpURLConnection
			// in the app.
			System.setProperty("http.keepAlive", "true");

			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setConnectTimeout(3000);
			// The calling thread blocks for up to 3 s while connecting and 25 s per read.
			conn.setReadTimeout(25000);
			
			conn.connect();
			final int responseCode = conn.getResponseCode();

			Log.i("CameraCommand", "responseCode = " + responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				Writer writer = new StringWriter();
				// The body is decoded as UTF-8 and copied in chunks of up to 1024 chars until read
				// returns -1.
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n = 0;
					while (-1 != (n = reader.read(buffer))) {
						writer.write(buffer, 0, n);
					}
				} finally {
					// The stream is closed even if reading throws; that IOException then reaches
					// the outer catch and the method returns null.
					is.close();
				}

				resultData = writer.toString();

				Log.i("CameraCommand", resultData);
				return resultData;
			}
			conn.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
