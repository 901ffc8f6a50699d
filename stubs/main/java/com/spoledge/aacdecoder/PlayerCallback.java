package com.spoledge.aacdecoder;

/**
 * Stand-in (see README): the callbacks of the AAC player, as RadioService implements them.
 */
public interface PlayerCallback {
	void playerStarted();
	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
	void playerStopped(int perf);
	void playerException(Throwable t);
	void playerMetadata(String key, String value);
}
