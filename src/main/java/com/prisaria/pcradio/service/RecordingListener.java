/*
 * Callbacks a stream recorder makes when a recording starts and stops.
 */
package com.prisaria.pcradio.service;

public interface RecordingListener {
	void onRecordingStart(String url, String name);
	void onRecordingStop(String url, String name, int size, boolean hasError);	
}
