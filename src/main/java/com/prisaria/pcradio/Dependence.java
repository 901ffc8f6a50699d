/*
 * Holds the app's file paths, all built under the app's own files folder once init runs, plus the
 * preference key and fallback value for the station list address.
 */
package com.prisaria.pcradio;

import android.content.Context;

/**
 * Where the app keeps its files, all under its own files folder (set by MyApp at start), and the
 * setting that holds the station list's address.
 */
public class Dependence {

	public static final String SETTING_LIST_URL = "list_url";
	public static final String DEFAULT_LIST_URL = "http://localhost:8080/list";

	/**
	 * Null until init runs; every other path is built from it, and it ends with a slash.
	 */
	public static String FILES_BASE_DIR;
	public static String RADIO_LIST_FILE;
	// The name of the file in the zip that the list server sends.
	public static String RADIO_LIST_NEW_FILE;
	public static String RADIO_LIST_ZIP_FILE;

	static void init(Context context) {
		FILES_BASE_DIR = context.getFilesDir().getPath() + "/";
		RADIO_LIST_FILE = FILES_BASE_DIR + "radiolist.xml";
		RADIO_LIST_NEW_FILE = FILES_BASE_DIR + "radiolist_new.xml";
		RADIO_LIST_ZIP_FILE = FILES_BASE_DIR + "radiolist.zip";
	}
}
