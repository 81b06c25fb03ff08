/*
 * Builds the list's URL with CameraUtil.buildFileUrl from the current device client's address,
 * port 8080 and the given path. It then subscribes to HttpTextSource.request and relays the text
 * or the error to the Callback. The single instance is reachable through both the public field and
 * getInstance. Each request is independent, and its subscription is not kept.
 */
package media;

import java.net.MalformedURLException;
import java.net.URL;

import app.camera.DeviceClientHolder;
import app.camera.HttpTextSource;
import app.camera2.CameraUtil;
import io.reactivex.functions.Consumer;

/**
 * Fetches a mode-3 camera's media list: the camera names the list's path, its HTTP server (port 8080) serves the text.
 * The callback runs on the main thread.
 */
public class MediaListManager {

    public static final MediaListManager instance = new MediaListManager();

    public interface Callback {
        void onSuccess(String mediaList);

        void onFailure(String errMsg);
    }

    public static MediaListManager getInstance() {
        return instance;
    }

    public void requestMediaList(String path, final Callback callback) {
        URL url;
        try {
            url = new URL(CameraUtil.buildFileUrl(DeviceClientHolder.getClient().getAddress(), 8080, path));
        } catch (MalformedURLException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        HttpTextSource.request(url).subscribe(new Consumer<String>() {
            @Override
            public void accept(String text) {
                callback.onSuccess(text);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Only the message is passed on, and Throwable.getMessage can be null.
                callback.onFailure(throwable.getMessage());
            }
        });
    }
}
