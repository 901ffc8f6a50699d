/*
 * The outcome a FileDownloader listener gets: OK only after the file was fully written.
 */
package com.prisaria.pcradio.utils;

public enum DownloadResult {
	OK,
	ERROR
}
