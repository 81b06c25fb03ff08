/*
 * Null-safe equals and varargs hash. From KitKat onward they delegate to java.util.Objects;
 * earlier versions use the same null check and Arrays.hashCode.
 */
package app.util;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class ObjectsCompat {

	public static boolean equals(Object a, Object b) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return Objects.equals(a, b);
		} else {
			return (a == b) || (a != null && a.equals(b));
		}
	}

	public static int hash(Object... values) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return Objects.hash(values);
		} else {
			return Arrays.hashCode(values);
		}
	}
}
