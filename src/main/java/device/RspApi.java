/*
 * Builds the URL for a numbered command, fetches it through HttpTextSource and parses the text
 * reply into BaseRsp with Simple XML.
 */
package device;

import com.brimevik.camera.didipaike.bean.lianyong.BaseRsp;

import org.simpleframework.xml.core.Persister;

import java.net.MalformedURLException;
import java.net.URL;

import app.camera.CameraCommand;
import app.camera.HttpTextSource;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Commands of the page-mode-4 camera: an HTTP GET on the camera (the Wi-Fi gateway), answered by a Function XML
 * document (BaseRsp). Without a camera address the request fails.
 */
public final class RspApi {
	/**
	 * Sent as the cmd query parameter.
	 */
	private static final int CMD_TAKE_PHOTO = 1001;

	private RspApi() {
	}

	public static Observable<BaseRsp> takePhoto() {
		return send(CMD_TAKE_PHOTO);
	}

	private static Observable<BaseRsp> send(int cmd) {
		// Read on every call, so each request goes to the gateway address current at that moment.
		String ip = CameraCommand.getGatewayIp();
		URL url = null;
		try {
			url = ip == null ? null : new URL("http://" + ip + "/?custom=1&cmd=" + cmd);
		} catch (MalformedURLException ignored) {
			// HttpTextSource reports a missing URL as an error.
		}
		// Parsing runs inside map, so an XML that does not fit BaseRsp reaches subscribers as an
		// error, not as a thrown exception.
		return HttpTextSource.request(url).map(new Function<String, BaseRsp>() {
			@Override
			public BaseRsp apply(String xml) throws Exception {
				return new Persister().read(BaseRsp.class, xml);
			}
		});
	}
}
