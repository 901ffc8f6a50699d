/*
 * Runs one HTTP GET per call on a new thread, writes the body to a file and reports the file path
 * with the result to the listener.
 */
package com.prisaria.pcradio.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	/**
	 * Fetches url with the query params into file on a background thread, and reports the result
	 * to listener from that thread. Returns true once the download has started.
	 */
	public static boolean download(final String url, final String params, final String file, final RequestCompleteListener listener) {
		new Thread(new Runnable() {
			public void run() {
				DownloadResult result = DownloadResult.ERROR;
				try {
					// params is appended after a "?" exactly as given, so it must already be
					// encoded; for example "lang=en" on a "/list" address requests
					// "/list?lang=en".
					HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + params).openConnection();
					try {
						// Any status other than 200 leaves the result ERROR and writes no file.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = connection.getInputStream();
							OutputStream out = new FileOutputStream(file);
							try {
								FileUtils.copy(in, out);
							} finally {
								out.close();
							}
							result = DownloadResult.OK;
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached on success, on a non-200 status and on IOException alike, so the
				// listener is called exactly once per download.
				listener.onRequestComplete(file, result);
			}
		}).start();
		return true;
	}
}
