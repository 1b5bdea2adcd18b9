/*
 * Builds the app's save directories under "/.anan" through MyApplication.getFileFolder and
 * extracts file suffixes from paths.
 */
package com.cyvonor.util;

import com.cyvonor.application.MyApplication;

/**
 * 应用文件目录
 */
public class FileUtil {

	/**
	 * 创建应用保存文件用的目录(.anan、音频、图片)
	 */
	public static void createSaveDir() {
		// The parent ".anan" folder is requested before its audio and image subfolders.
		MyApplication.getInstance().getFileFolder("/.anan");
		getFileDirPathByType("audio");
		getFileDirPathByType("image");
	}

	/**
	 * 按类型(如audio)取保存目录，不存在时创建
	 */
	public static String getFileDirPathByType(String type) {
		return MyApplication.getInstance().getFileFolder("/.anan/" + type);
	}

	/**
	 * 取路径(去掉首尾空格后)最后一个"."起的后缀，如".jpg"；没有"."时返回""
	 */
	public static String getSuffix(String path) {
		// The path must not be null. For example, " /x/a.tar.gz " gives ".gz", since only the last
		// dot counts.
		String trimmed = path.trim();
		int dot = trimmed.lastIndexOf(".");
		return dot < 0 ? "" : trimmed.substring(dot);
	}
}
