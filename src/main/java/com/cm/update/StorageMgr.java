/*
 * Keeps the game's storage root in one static field that every static path getter builds on, so a
 * StorageMgr must be constructed before those getters give usable paths. Each path adds to the one
 * before: the root plus "/", then "assets/", then "gameconfig/". The sVersion, sGameId and
 * sGameKey statics are shared, process-wide values.
 */
package com.cm.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where the game's data lives: the app's external files dir, with the unpacked data under
 * "assets/". Creating one sets the static paths.
 */
public class StorageMgr {

	public static String sVersion = "";
	public static String sGameId = "";
	public static String sGameKey = "";

	private static String sMountedPath = "";

	public StorageMgr(Context context) {
		// Reset first, so constructing one while storage is unmounted clears a path set earlier.
		sMountedPath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = context.getExternalFilesDir(null);
			if (dir != null) {
				sMountedPath = dir.getAbsolutePath();
			}
		}
	}

	/**
	 * "" when external storage is not mounted.
	 */
	public String GetMountedPath() {
		return sMountedPath;
	}

	public static String GetRootPath() {
		return sMountedPath + "/";
	}

	public static String GetAssetPath() {
		return GetRootPath() + "assets/";
	}

	public static String GetStreamingAssetPath() {
		return GetAssetPath();
	}

	public static String GetGameConfigPath() {
		return GetStreamingAssetPath() + "gameconfig/";
	}

	/**
	 * true when the APK's assets hold name.
	 */
	public static boolean HasBundleData(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			is.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void CheckPath(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static void DeleteFolder(File file) {
		// Depth first: children are deleted before their directory, because delete() removes only
		// an empty directory. A plain file has no children (listFiles gives null) and is deleted
		// directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFolder(child);
			}
		}
		file.delete();
	}
}
