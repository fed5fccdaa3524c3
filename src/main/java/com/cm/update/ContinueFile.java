/*
 * Writes one download's bytes into filename + ".part", one block per WriteData, and moves the part
 * file over the target only in Succeed(). GetPosition() is the part file's size, so a new
 * ContinueFile on the same name goes on from whatever an earlier one wrote.
 */
package com.cm.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A download that can go on where it stopped. The data goes to a partial file beside the target,
 * and only Succeed() makes it appear under the target's name, so a cut-off download is never
 * taken for a whole one.
 */
public class ContinueFile {

	private static final String PARTIAL = ".part";

	private File mFile;
	private File mPartial;

	public ContinueFile(String filename) {
		mFile = new File(filename);
		mPartial = new File(filename + PARTIAL);
	}

	/**
	 * The number of bytes already downloaded, where the download goes on.
	 */
	public long GetPosition() {
		return mPartial.length();
	}

	public boolean WriteData(byte[] buffer, int length) {
		FileOutputStream fos = null;
		try {
			// Opened in append mode for every block, so nothing stays open between calls and
			// blocks must arrive in order.
			fos = new FileOutputStream(mPartial, true);
			fos.write(buffer, 0, length);
			return true;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				VersionUtil.PrintStack(e.toString());
			}
		}
	}

	public boolean Succeed() {
		// The old target is removed first because renameTo may not replace an existing file; a
		// false result leaves the data in the part file.
		mFile.delete();
		return mPartial.renameTo(mFile);
	}

	public static boolean Exist(String path) {
		return new File(path).isFile();
	}

	public static void Delete(String path) {
		new File(path).delete();
	}
}
