/*
 * Copies an HTTP stream into a file on a new thread for each recording; the volatile stopRecording
 * flag is the only state that thread shares with callers. The listener hears of the start once the
 * connection and file are open, and always hears of the stop, with the byte count and whether an
 * IOException ended it.
 */
package com.prisaria.pcradio.service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes what a stream sends into a file, on its own thread, until stopRecording, the stream's
 * end or a failure.
 */
public class StreamRecorder {

	private volatile boolean stopRecording = true;

	public boolean isStopRecording() {
		return stopRecording;
	}

	public void stopRecording() {
		stopRecording = true;
	}

	public void startRecording(final String url, final String filename, final RecordingListener listener) {
		// Set before the thread starts, so isStopRecording reads false at once.
		stopRecording = false;
		new Thread(new Runnable() {
			public void run() {
				int size = 0;
				boolean hasError = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(filename);
					listener.onRecordingStart(url, filename);
					try {
						byte[] buffer = new byte[8192];
						int count;
						// The flag is checked between reads, so a stop takes effect after the
						// current read returns.
						while (!stopRecording && (count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
							size += count;
						}
					} finally {
						out.close();
						connection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					hasError = true;
				}
				// Also set when the stream ends or fails, so isStopRecording reports true
				// afterward.
				stopRecording = true;
				listener.onRecordingStop(url, filename, size, hasError);
			}
		}).start();
	}
}
