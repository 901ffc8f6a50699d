/*
 * Opens and reads the stream but decodes and plays no audio, unlike the library's player, and
 * never calls playerPCMFeedBuffer.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (see README) for the native AAC player: the decoder and the audio output are a device
 * and are not rebuilt, so no audio is decoded. It connects to the stream asking for ICY metadata
 * and reports as the player does: each icy-* header and each StreamTitle through playerMetadata,
 * playerStarted once data flows (unless stopped), playerException on a failure, and playerStopped
 * when the stream ends or after stop(). Every callback comes from the player's own thread, never
 * from stop().
 */
public class MultiPlayer {

	private final PlayerCallback callback;
	private volatile boolean stopped = false;

	/**
	 * Both buffer sizes are ignored here, while the library sizes its audio and decode buffers by
	 * them.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferMs, int decodeBufferMs) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			public void run() {
				play(url);
			}
		}).start();
	}

	// The player's thread sees it after its next read.
	public void stop() {
		stopped = true;
	}

	private void play(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(5000);
			connection.setRequestProperty("Icy-MetaData", "1");
			DataInputStream in = new DataInputStream(connection.getInputStream());
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null && header.getKey().toLowerCase().startsWith("icy-")) {
					callback.playerMetadata(header.getKey().toLowerCase(), header.getValue().get(0));
				}
			}
			int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
			byte[] audio = new byte[metaInt > 0 ? metaInt : 4096];
			boolean started = false;
			while (!stopped) {
				in.readFully(audio);
				// a stopped player does not report a start
				if (!started && !stopped) {
					started = true;
					callback.playerStarted();
				}
				if (metaInt > 0) {
					byte[] meta = new byte[in.readUnsignedByte() * 16];
					in.readFully(meta);
					String text = new String(meta, "UTF-8");
					int start = text.indexOf("StreamTitle='");
					if (start != -1 && !stopped) {
						start += "StreamTitle='".length();
						callback.playerMetadata("StreamTitle", text.substring(start, text.indexOf("';", start)));
					}
				}
			}
		} catch (EOFException e) {
			// the stream ended: reported as a stop that nobody asked for
		} catch (IOException e) {
			if (!stopped) {
				callback.playerException(e);
				return;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		callback.playerStopped(0);
	}
}
