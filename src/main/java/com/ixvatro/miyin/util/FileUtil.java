/*
 * File helpers that log errors and return false or null rather than throw. Copying and string
 * saving create the parent folders and hand the writing to NetUtil.saveStream.
 */
package com.ixvatro.miyin.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtil {
	private final static String TAG = "FileUtil";

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	// 覆盖 dst，并建好它的目录
	public static boolean copyFile(String src, String dst) {
		try {
			new File(dst).getParentFile().mkdirs();
			return NetUtil.saveStream(new FileInputStream(src), dst);
		} catch (Exception e) {
			Log.e(TAG, "copyFile error", e);
			return false;
		}
	}

	// 删除文件或整个目录
	public static void deleteAllFile(String path) {
		deleteAllFile(path, null);
	}

	// 删除 path 下的所有文件，keep 目录下的除外
	public static void deleteAllFile(String path, String keep) {
		File file = new File(path);
		// A separator is appended to both paths, so a sibling such as /a/bc is not mistaken for
		// being inside /a/b. A kept folder and everything under it are skipped.
		if (keep != null && (file.getAbsolutePath() + File.separator).startsWith(new File(keep).getAbsolutePath() + File.separator)) {
			return;
		}
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first, so a folder is empty by the time it is deleted unless it
				// holds kept files. listFiles is null for plain files.
				deleteAllFile(f.getAbsolutePath(), keep);
			}
		}
		// 仍含有 keep 的目录删不掉，保留
		file.delete();
	}

	public static boolean deletefile(String path) {
		return new File(path).delete();
	}

	// 读出整个文件，失败返回 null
	public static byte[] getFileToByte(String path) {
		try {
			File file = new File(path);
			// If the file is shorter than its reported length when read, readFully throws and null
			// is returned.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception e) {
			Log.e(TAG, "getFileToByte error", e);
			return null;
		}
	}

	public static String getString(String path) {
		try {
			return NetUtil.getStringFromStream(new FileInputStream(path));
		} catch (Exception e) {
			Log.e(TAG, "getString error", e);
			return null;
		}
	}

	public static boolean saveString(String content, String path) {
		try {
			new File(path).getParentFile().mkdirs();
			// Content is written as UTF-8 bytes.
			return NetUtil.saveStream(new ByteArrayInputStream(content.getBytes("UTF-8")), path);
		} catch (Exception e) {
			Log.e(TAG, "saveString error", e);
			return false;
		}
	}
}
