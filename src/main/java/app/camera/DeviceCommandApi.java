/*
 * Each public method wraps one blocking SDK call in a Callable and passes it through call(), which
 * makes it an Observable. Because fromCallable is cold, nothing reaches the camera until something
 * subscribes, and each new subscription repeats the call. The null check in call() is the single
 * place where a missing answer becomes an error. Methods that must report a bad reading as an
 * error (download and format progress, volume) map a negative value to null so it takes that path.
 * Every method reaches the camera through device(), so all of them share the one GKDevice
 * instance.
 */
package app.camera;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.gknetsdk.GKAudioInfo;
import com.gknetsdk.GKCapacity;
import com.gknetsdk.GKChannel;
import com.gknetsdk.GKFileInfo;
import com.gknetsdk.GKFireware;
import com.gknetsdk.GKISPInfo;
import com.gknetsdk.GKRecordStatus;
import com.gknetsdk.GKRecordTime;
import com.gknetsdk.GKSensor;
import com.qitianyong.selfclass.GKDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The page-mode-0 camera (GKDevice) as RxJava Observables: each is cold, does its blocking work on
 * Schedulers.io() and emits one value on the main thread. Failures arrive as values where the type
 * has one (false, 0, an empty list, -1 from setRecord); a camera that gives no struct, or no
 * progress, ends the Observable with an error.
 */
public final class DeviceCommandApi {

	private DeviceCommandApi() {
	}

	/**
	 * subscribeOn makes the Callable run on an io thread, so the blocking SDK call stays off the
	 * UI thread, and observeOn moves the emission to the main thread. A null result becomes an
	 * IOException with a readable message. Without the check, RxJava would still end the stream,
	 * but with a NullPointerException, because fromCallable may not emit null.
	 */
	private static <T> Observable<T> call(final Callable<T> work) {
		return Observable.fromCallable(new Callable<T>() {
			@Override
			public T call() throws Exception {
				T result = work.call();
				if (result == null) {
					throw new IOException("The camera gave no answer");
				}
				return result;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Looked up each time a Callable runs. The call therefore uses whatever instance getInstance
	 * returns at subscription time, not when the Observable was built.
	 */
	private static GKDevice device() {
		return GKDevice.getInstance();
	}

	// ---- live view, recording, photo ----

	public static Observable<GKCapacity> getCapacity() {
		return call(new Callable<GKCapacity>() {
			@Override
			public GKCapacity call() {
				// A null GKCapacity ends the stream in onError instead of emitting an empty
				// struct.
				return device().getCapacity();
			}
		});
	}

	/**
	 * The live stream's id, 0 when it did not open; frames go to GKDevice's callback.
	 */
	public static Observable<Long> openStream(final GKChannel channel) {
		// A 0 id arrives through onNext like any other value. Subscribers test it themselves,
		// because call() only errors when the SDK returns no Long at all.
		return call(new Callable<Long>() {
			@Override
			public Long call() {
				return device().openStream(channel);
			}
		});
	}

	public static Observable<Boolean> closeStream(final long streamId) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().closeStream(streamId);
			}
		});
	}

	public static Observable<GKRecordStatus> getRecordStatus() {
		return call(new Callable<GKRecordStatus>() {
			@Override
			public GKRecordStatus call() {
				return device().getRecordStatus();
			}
		});
	}

	/**
	 * 1 starts, 0 stops; emits the new record status, -1 when the camera refused (no SD card).
	 */
	public static Observable<Integer> setRecord(final int on) {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// The SDK's Integer is passed through as it is, so -1 reaches onNext; only a null
				// answer becomes an error.
				return device().setRecord(on);
			}
		});
	}

	public static Observable<GKRecordTime> fetchRecordTime() {
		return call(new Callable<GKRecordTime>() {
			@Override
			public GKRecordTime call() {
				return device().getRecordTime();
			}
		});
	}

	public static Observable<Boolean> setRecordTime(final GKRecordTime recordTime) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().setRecordTime(recordTime);
			}
		});
	}

	/**
	 * Sets the camera's clock to the phone's.
	 */
	public static Observable<Boolean> syncTime() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().syncTime();
			}
		});
	}

	public static Observable<Boolean> takePhoto() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().takePhoto();
			}
		});
	}

	// ---- files ----

	/**
	 * 0 normal videos, 1 event videos, 2 photos; newest first, empty when the camera gave none.
	 */
	public static Observable<List<GKFileInfo>> listFiles(final int type) {
		return call(new Callable<List<GKFileInfo>>() {
			@Override
			public List<GKFileInfo> call() {
				// A null list is replaced by an empty one. A camera with no files of this type
				// then ends in onNext with an empty list rather than in call()'s error path.
				List<GKFileInfo> files = device().listFiles(type);
				return files == null ? new ArrayList<GKFileInfo>() : files;
			}
		});
	}

	/**
	 * The action of the file dialog's button: lock, unlock or delete.
	 */
	public static Observable<Boolean> operateFile(final int viewId, final GKFileInfo file) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The dialog button's view id picks the SDK call. Any other id does nothing on the
				// camera and emits false, so an unknown button looks the same as a refused
				// operation.
				if (viewId == R.id.file_lock) {
					return device().lockFile(file);
				} else if (viewId == R.id.file_unlock) {
					return device().unlockFile(file);
				} else if (viewId == R.id.file_delete) {
					return device().deleteFile(file);
				}
				return false;
			}
		});
	}

	/**
	 * The cover of a camera file, as JPEG.
	 */
	public static Observable<byte[]> getIFrame(final DPFileInfo fileInfo) {
		return call(new Callable<byte[]>() {
			@Override
			public byte[] call() {
				// Builds a bare GKFileInfo carrying only the name, the thumbnail name and the
				// type. The byte arrays are assigned as they are, not copied. A null cover from
				// getIFrame ends in an error.
				GKFileInfo file = new GKFileInfo();
				file.__name = fileInfo.getNameBytes();
				file.__thum_name = fileInfo.getThumbNameBytes();
				file.__type = fileInfo.getType();
				return device().getIFrame(file);
			}
		});
	}

	/**
	 * Fills each file's type, size and length (ms) in place; emits how many the camera knew.
	 */
	public static Observable<Integer> queryFileInfos(final List<GKFileInfo> files) {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// Counts the files the camera answered true for. For example, 5 files with 3
				// answered gives 3; comparing the result with files.size() tells whether all were
				// filled. The list is walked on the io thread, so the main thread must not change
				// it meanwhile.
				int known = 0;
				for (GKFileInfo file : files) {
					if (device().queryFileInfo(file)) {
						known++;
					}
				}
				return known;
			}
		});
	}

	// ---- playback and download ----

	/**
	 * The playback session's id, 0 when it did not start; frames go to GKDevice's callback.
	 */
	public static Observable<Long> startPlayback(final GKFileInfo file) {
		return call(new Callable<Long>() {
			@Override
			public Long call() {
				return device().startPlayback(file);
			}
		});
	}

	/**
	 * 0x2001 stop, 0x2002 pause, 0x2003 resume.
	 */
	public static Observable<Boolean> sendPlaybackCommand(final long sessionId, final int command, int param) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().playbackCommand(sessionId, command);
			}
		});
	}

	/**
	 * The playback position in hundredths of a minute (the player shows value * 0.6 seconds).
	 */
	public static Observable<Integer> queryPlaybackProgress(final long sessionId) {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// A negative position is clamped to 0 before the division, so a failed query reads
				// as the start rather than as an error. For example, a raw value of 1800 gives 3;
				// integer division drops the remainder, so 599 and below give 0.
				return Math.max(0, device().getPlaybackPosition(sessionId)) / 600;
			}
		});
	}

	/**
	 * Downloads into dir (as dir/name.temp until complete); the download's id, 0 when it did not
	 * start.
	 */
	public static Observable<Long> startDownload(final GKFileInfo file, final String dir) {
		return call(new Callable<Long>() {
			@Override
			public Long call() {
				return device().startDownload(file, dir);
			}
		});
	}

	/**
	 * The download's percent; an error when it failed.
	 */
	public static Observable<Integer> queryDownloadProgress(final Long downloadId) {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// A negative reading becomes null, so call() raises an error and ends the polling
				// subscriber's stream; readings of 0 and above pass through as values.
				int progress = device().getDownloadProgress(downloadId);
				return progress < 0 ? null : progress;
			}
		});
	}

	public static Observable<Boolean> stopDownload(final Long downloadId) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().stopDownload(downloadId);
			}
		});
	}

	// ---- settings ----

	public static Observable<GKFireware> getFirmwareInfo() {
		return call(new Callable<GKFireware>() {
			@Override
			public GKFireware call() {
				return device().getFirmware();
			}
		});
	}

	public static Observable<Boolean> startFormat() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only starts the format. Its progress is read separately through
				// getFormatProgress, which the caller polls.
				return device().startFormat();
			}
		});
	}

	/**
	 * The format's percent; an error when the camera gave none.
	 */
	public static Observable<Integer> getFormatProgress() {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// Same mapping as queryDownloadProgress: a negative reading ends the stream with
				// an error.
				int progress = device().getFormatProgress();
				return progress < 0 ? null : progress;
			}
		});
	}

	/**
	 * Resets the camera to its factory settings; true when it accepted.
	 */
	public static Observable<Boolean> factoryReset() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().reset();
			}
		});
	}

	/**
	 * The volume, an index into voice_value.
	 */
	public static Observable<Integer> fetchVolume() {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				// A negative volume becomes an error, so subscribers never receive a negative
				// index into voice_value.
				int volume = device().getVolume();
				return volume < 0 ? null : volume;
			}
		});
	}

	public static Observable<Boolean> setVolume(final int volume) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device().setVolume(volume);
			}
		});
	}

	public static Observable<GKSensor> fetchSensor() {
		return call(new Callable<GKSensor>() {
			@Override
			public GKSensor call() {
				return device().getSensor();
			}
		});
	}

	public static Observable<Boolean> setGSensorLevel(final int level) {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the level field is set on a fresh GKSensor; every other field goes to the
				// camera as a new instance has it.
				GKSensor sensor = new GKSensor();
				sensor.__lever = level;
				return device().setSensor(sensor);
			}
		});
	}

	public static Observable<GKISPInfo> fetchIspInfo() {
		return call(new Callable<GKISPInfo>() {
			@Override
			public GKISPInfo call() {
				return device().getISPInfo();
			}
		});
	}

	public static Observable<GKAudioInfo> fetchAudioInfo() {
		return call(new Callable<GKAudioInfo>() {
			@Override
			public GKAudioInfo call() {
				return device().getAudioInfo();
			}
		});
	}
}
