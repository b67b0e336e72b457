/*
 * Static helpers for paths: existence checks, creating a directory chain, taking the file name and
 * extension from a path or URL, and checking that external storage is mounted writable.
 */
package com.quanerix.mywine;

import android.os.Environment;

import java.io.File;

/**
 * 文件及目录工具
 */
public class FileUtils {

	/**
	 * 文件或目录是否存在
	 */
	public static boolean isFileExist(String path) {
		if (path == null) return false;
		return new File(path).exists();
	}

	/**
	 * 创建目录(含上级目录), 返回目录是否可用
	 */
	public static boolean createDir(String path) {
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, so isDirectory lets an existing
		// directory count as usable; a plain file at the path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * 路径或URL的文件名部分, 如 http://a/b/c.apk 得 c.apk
	 */
	public static String getFileName(String path) {
		if (path == null) return null;
		int query = path.indexOf('?');
		if (query >= 0) path = path.substring(0, query);
		// With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
		// gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 扩展名(含点), 如 c.jpg 得 .jpg; 无扩展名时为空串
	 */
	public static String getExtensionName(String path) {
		String name = getFileName(path);
		if (name == null) return "";
		int dot = name.lastIndexOf('.');
		// Only the last dot counts, so a.tar.gz gives .gz.
		return dot >= 0 ? name.substring(dot) : "";
	}

	/**
	 * 外部存储是否已挂载且可写
	 */
	public static boolean isSDWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
