/*
 * Empties the activity's cache directory by deleting each entry depth first; the directory itself
 * stays.
 */
package app.network;

import android.app.Activity;

import java.io.File;

/**
 * Clears what the app leaves behind when it exits: its cache folder (web and image caches). The
 * preferences and downloaded files the next start needs stay.
 */
public class AppDataCleaner {
	private final Activity activity;

	public AppDataCleaner(Activity activity) {
		this.activity = activity;
	}

	public void clear() {
		File[] files = activity.getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children are deleted first because File.delete cannot remove a non-empty directory. Its
		// boolean result is not checked.
		f.delete();
	}
}
