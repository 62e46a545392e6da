package org.libsdl.app;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Collects storage root paths from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
 * EMULATED_STORAGE_TARGET environment variables.
 */
public class SlateUtils {
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

	
	/** Returns the Path to the External Storage*/
	public static String getExternalStoragePath() {
		// Both branches below add one entry to the set, so the array always has at least one
		// element and index 0 exists.
		return getStorageDirectories()[0];
	}

	
	/**
	 * Returns all available Storage dirs accessable by the APP (including
	 * SDCards and the /storage/emulated dir of Android 4.2 > devices)
	 */
	public static String[] getStorageDirectories() {

		// A set, so a path named by more than one variable is listed once; it keeps the order of
		// adding, so the primary path comes first.
		Set<String> storageDirs = new LinkedHashSet<String>();

		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has phisical external storage. use plain paths.

			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				storageDirs.add("/storage/sdcard0");
			} else {
				storageDirs.add(rawExternalStorage);
			}
		} else {
			// Device has emulated storage; external stroage paths should have
			// userId burned into them.
			String rawUserId = "";
			// Below API 17 the user id stays empty and the emulated target is used as is.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			} else {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				// For example "/storage/emulated/0" splits into "", "storage", "emulated", "0";
				// the last part "0" is numeric and becomes the user id.
				final String[] folders = DIR_SEPORATOR.split(path);
				final String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				storageDirs.add(rawEmulatedStorageTarget);
			} else {
				// For example "/storage/emulated" and user id "0" give "/storage/emulated/0".
				storageDirs.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStorages)) {
			// All Secondary SD-CARDs splited into array
			final String[] rawSecondaryStorage = rawSecondaryStorages.split(File.pathSeparator);
			Collections.addAll(storageDirs, rawSecondaryStorage);
		}
		
		// The primary path first, then the secondary ones in the order they are named.
		return storageDirs.toArray(new String[storageDirs.size()]);
	}
}
