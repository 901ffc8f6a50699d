/*
 * FileDownloader's callback, called on the download thread with the file path and the result.
 */
package com.prisaria.pcradio.utils;

public interface RequestCompleteListener {
	void onRequestComplete(String data, DownloadResult result);
}
