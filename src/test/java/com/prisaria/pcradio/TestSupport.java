/*
 * Keeps one StubServer for the whole run and resets the app's static state by reflection, so each
 * test begins with no leftover player and a list rebuilt on first use. Call freshStart before a
 * test touches RadioList or RadioService. getStatic and setStatic reach private static fields.
 * waitFor drives Robolectric's main looper while playback threads work in the background.
 */
package com.prisaria.pcradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.service.RadioService;
import com.prisaria.pcradio.utils.FileUtils;
import com.spoledge.aacdecoder.MultiPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the tests share: one stub server, and a fresh start of the app's singletons for each test.
 */
public class TestSupport {

	/**
	 * Made on the first freshStart with port 0, so the system picks a free port; every later test
	 * then uses the same server and address.
	 */
	public static StubServer server;

	/**
	 * Ends the playback of an earlier test, forgets the loaded list, stores the stub server's list
	 * as the app's list (when stored) and points the list address at the server.
	 */
	public static void freshStart(boolean stored) throws Exception {
		if (server == null) {
			server = new StubServer(0);
		}
		setStatic(RadioService.class, "sendStop", true);
		MultiPlayer player = (MultiPlayer) getStatic(RadioService.class, "multiPlayer");
		if (player != null) {
			// The player's thread ends by itself after its next read, so clearing the field below
			// does not wait for it.
			player.stop();
		}
		setStatic(RadioService.class, "multiPlayer", null);
		setStatic(RadioService.class, "isPlaying", false);
		setStatic(RadioService.class, "connectionAttemps", 0);
		RadioService.currentChannel = null;
		// With the singleton gone, the next getInstance() builds a new list rather than reusing
		// the earlier test's one.
		setStatic(RadioList.class, "instance", null);
		if (stored) {
			FileUtils.writeFile(server.list(), Dependence.RADIO_LIST_FILE);
		}
		MyApp.getContext().getSharedPreferences("PCRadio", 0).edit()
				.putString(Dependence.SETTING_LIST_URL, server.base + "/list").commit();
	}

	/**
	 * A reflection failure becomes an unchecked AssertionError, so this can be called inside a
	 * BooleanSupplier given to waitFor, which cannot throw checked exceptions.
	 */
	public static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s limit; idling each round runs work that other threads
		// posted to the main thread.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle and check after the loop, so a condition that turned true in the last
		// sleep passes and one still false fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}
