/*
 * Provides file I/O for the app: a cache path set once at class load, URL-derived file names,
 * whole-file byte and string reads and writes, and Java serialization of lists into the app's
 * files directory. String reads and writes go through the byte methods, using the named charset or
 * the platform default.
 */
package com.velvovia.vpn.ui;

import android.os.Environment;

import com.velvovia.vpn.app.VpnApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public static String cacheDir = "";

	static {
		fixCacheDir();
	}

	/**
	 * getExternalCacheDir returns null when external storage is unavailable. The catch turns the
	 * resulting exception into a fallback to the shared external storage root.
	 */
	private static void fixCacheDir() {
		String sdRootPath;
		try {
			sdRootPath = VpnApplication.getInstance().getExternalCacheDir()
					.getAbsolutePath();
		} catch (Exception e) {
			sdRootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		cacheDir = sdRootPath + "/vpnmaster/apk/";
	}

	/**
	 * Joins the host and the file part (path plus query), then replaces every disallowed character
	 * with an underscore. Host h with file /p?q=1 gives /h/p_q_1, or _h_p_q_1 when flat also
	 * replaces slashes. A malformed URL gives an empty string.
	 */
	public static String urlToFileName(String url, boolean flat) {
		String fileNameFormatted = "";
		try {
			URL urlObj = new URL(url);

			String host = urlObj.getHost();
			if (host != null && host.length() > 0) {
				fileNameFormatted += File.separator + host;
			}

			String file = urlObj.getFile();
			if (file != null && file.length() > 0) {
				fileNameFormatted += file;
			}
		} catch (Exception e) {
			fileNameFormatted = "";
		}

		fileNameFormatted = fileNameFormatted.replaceAll(flat ? "[^a-zA-Z0-9_\\.]"
				: "[^a-zA-Z0-9_\\./]", "_");
		return fileNameFormatted;
	}

	public static void writeString(String filePath, String str,
			String encodeType) throws IOException {
		if (encodeType != null && encodeType.length() > 0) {
			writeBytes(filePath, str.getBytes(encodeType));
		} else {
			writeBytes(filePath, str.getBytes(Charset.defaultCharset()
					.toString()));
		}
	}

	public static String readString(String filePath, String encodeType)
			throws IOException {
		if (encodeType != null && encodeType.length() > 0) {
			return new String(readBytes(filePath), encodeType);
		} else {
			return new String(readBytes(filePath), Charset.defaultCharset()
					.toString());
		}
	}

	public static byte[] readBytes(String filePath) throws IOException {
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(filePath));
			FileChannel fileChannel = is.getChannel();

			// Maps the whole file and copies it into an array of the file's size cast to int; an
			// empty file yields an empty array.
			MappedByteBuffer buffer = fileChannel.map(
					FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
			byte[] result = new byte[(int) fileChannel.size()];
			buffer.get(result);
			return result;
		} finally {
			if (is != null)
				is.close();
		}
	}

	public static void writeBytes(String filePath, byte[] bytes)
			throws IOException {
		// Null or empty input writes nothing, so no file is created or truncated.
		if (bytes == null || bytes.length == 0) {
			return;
		}

		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			// Missing parent directories are created first, so a write into a fresh cache path
			// does not fail.
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(filePath);
			fos.write(bytes);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Errors are only logged. The stream is closed either way; on failure the file may be partial.
	 */
	public static <T> void saveList(List<T> list,
			String fileName) {
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(VpnApplication.getFilesPath(fileName)))) {
			oos.writeObject(list);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> loadList(String fileName) {
		// The list starts empty, so any read or cast failure returns an empty list rather than
		// null. Entries are added only after the whole object has been read.
		ArrayList<T> list = new ArrayList<T>();
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
				VpnApplication.getFilesPath(fileName)))) {
			list.addAll((ArrayList<T>) ois.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
