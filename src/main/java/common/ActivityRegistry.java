/*
 * A static list of activities, guarded by the class lock, that holds each added activity until
 * removeActivity is called for it.
 */
package common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, in the order they were created.
 */
public final class ActivityRegistry {
	/**
	 * Strong references keep every added activity reachable until it is removed.
	 */
	private static final List<Activity> activities = new ArrayList<>();

	private ActivityRegistry() {
	}

	public static synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Removes only the first equal entry, so an activity added twice needs two removals.
	 */
	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}
}
