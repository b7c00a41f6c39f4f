/*
 * Static helpers for the rest of the SDK: log lines under the tag named by an IconPaths constant,
 * printed only while PerfDirectives.EnableLogging is true; long and short toasts; and the device's
 * Android id.
 */
package com.dorbenex.zen.utlis;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dorbenex.zen.core.PerfDirectives;

/**
 * Logging, toasts and the device id. Logging is on only when PerfDirectives.EnableLogging is.
 */
public class AndroidUtils {

	public static void log(IconPaths tag, String msg) {
		if (PerfDirectives.EnableLogging) {
			// The enum constant's name becomes the tag, e.g. DORBENEX_Network.
			Log.i(tag.name(), msg);
		}
	}

	/** Logs msg followed by a detail line. */
	public static void log(IconPaths tag, String msg, String detail) {
		// Both parts go on one line, joined by a single space.
		log(tag, msg + " " + detail);
	}

	public static void logErr(IconPaths tag, String msg) {
		if (PerfDirectives.EnableLogging) {
			Log.e(tag.name(), msg);
		}
	}

	public static void logErr(IconPaths tag, String msg, Exception e) {
		if (PerfDirectives.EnableLogging) {
			Log.e(tag.name(), msg, e);
		}
	}

	public static void showToastLong(Context ctx, int msgResId) {
		// Toasts need a thread with a Looper, so call these from the main thread.
		Toast.makeText(ctx, msgResId, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(Context ctx, int msgResId) {
		Toast.makeText(ctx, msgResId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/** The device's id (Settings.Secure.ANDROID_ID). */
	public static String getUniqueId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
