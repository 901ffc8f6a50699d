/*
 * Drives RadioService by calling onStartCommand directly under Robolectric, plays the stub
 * server's streams, and checks what the service broadcasts, posts, stores and shows. Broadcasts
 * are read back from the shadow application's list, which grows through a test, so each wait names
 * the total count it expects rather than one more. Playback events come from the player's own
 * thread, so most checks poll with TestSupport.waitFor instead of reading once.
 */
package com.prisaria.pcradio.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.prisaria.pcradio.R;
import com.prisaria.pcradio.RadioActivity;
import com.prisaria.pcradio.TestSupport;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.widget.PlayWidgetProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

	private Application app;
	/**
	 * Built and created anew for each test; tearDown destroys it.
	 */
	private ServiceController<RadioService> controller;
	private RadioService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart(true);
		// the filtered list is Rock FM 0, Classic Rock 1, Smooth Jazz 3, Dance Wave 4 (Jazz Club 2 is paid)
		RadioList.getInstance().setSearchText("");
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(RadioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// waits for the player to end, so that it calls back into no later test
		boolean playing = TestSupport.getStatic(RadioService.class, "multiPlayer") != null;
		// Counted before destroy, so the wait below looks for one stop beyond those already seen.
		int stops = sent(RadioService.EVENT_STOP_PLAYBACK).size();
		controller.destroy();
		if (playing) {
			waitFor(RadioService.EVENT_STOP_PLAYBACK, stops + 1);
		}
	}

	private void send(String action) {
		send(new Intent(app, RadioService.class).setAction(action));
	}

	private void send(Intent intent) {
		// Calling the method directly runs the action on the test thread at once, with no queued
		// service start.
		service.onStartCommand(intent, 0, 1);
	}

	private void play(int channelId, int quality) {
		send(new Intent(RadioService.ACTION_PLAY_STREAM).putExtra(RadioService.FIELD_CHANNEL_ID, channelId).putExtra(RadioService.FIELD_QUALITY, quality));
	}

	private List<Intent> sent(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Locked while copied, because the player's thread may be broadcasting into this list at
		// the same time.
		synchronized (all) {
			return all.stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
		}
	}

	private Intent last(String action) {
		List<Intent> intents = sent(action);
		// Throws IndexOutOfBoundsException if nothing was sent with that action.
		return intents.get(intents.size() - 1);
	}

	private void waitFor(String event, int count) throws InterruptedException {
		TestSupport.waitFor(() -> sent(event).size() >= count);
	}

	@Test
	public void playConnectsToTheStreamOfTheQualityAndTogglesOff() throws Exception {
		// Channel 1 is Classic Rock, so QUALITY_HI makes the server see /stream/classicrock/hi.
		play(1, RadioList.QUALITY_HI);
		waitFor(RadioService.EVENT_START_PLAYBACK, 1);
		assertTrue(TestSupport.server.requests.contains("/stream/classicrock/hi"));
		assertEquals("Classic Rock", sent(RadioService.EVENT_START_CONNECTING).get(0).getStringExtra(RadioService.FIELD_RADIO_TITLE));
		// saved just after the start is broadcast
		TestSupport.waitFor(() -> app.getSharedPreferences("PCRadio", 0).getInt(RadioService.FIELD_CHANNEL_ID, -1) == 1);
		assertEquals("Classic Rock", last(PlayWidgetProvider.ACTION_UPDATE).getStringExtra(RadioService.FIELD_RADIO_TITLE));
		// The same channel and quality again toggles playback off, and the service stops itself.
		play(1, RadioList.QUALITY_HI);
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void songTitleReachesTheBroadcastTheWidgetAndTheNotification() throws Exception {
		play(0, RadioList.QUALITY_MED);
		waitFor(RadioService.EVENT_SONG_INFO, 1);
		// The server sends Song 1 with the first audio block, so the first song info names it.
		assertEquals("rockfm - Song 1", last(RadioService.EVENT_SONG_INFO).getStringExtra(RadioService.FIELD_SONG_INFO));
		assertEquals("rockfm - Song 1", last(PlayWidgetProvider.ACTION_UPDATE).getStringExtra(RadioService.FIELD_SONG_INFO));
		// the notification follows the song's broadcast
		TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The text is the channel title followed by the song in brackets.
		assertEquals("Rock FM [rockfm - Song 1]", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void notificationOpensTheAppAndItsButtonsReachTheService() throws Exception {
		play(0, RadioList.QUALITY_MED);
		TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// getSavedIntents holds the whole stack of intents; the last one is the activity that is
		// opened.
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(RadioActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
		assertEquals(asList(RadioService.ACTION_PLAY_PREV_STREAM, RadioService.ACTION_STOP_PLAYBACK, RadioService.ACTION_PLAY_NEXT_STREAM),
				Arrays.stream(notification.actions).map(action -> shadowOf(action.actionIntent).getSavedIntent().getAction()).collect(Collectors.toList()));
		// The stop button's pending intent targets the service, so a tap reaches onStartCommand
		// without opening an activity.
		assertTrue(shadowOf(notification.actions[1].actionIntent).isService());
	}

	@Test
	public void nextAndPreviousWrapRoundTheFilteredList() throws Exception {
		// each step waits for its stream to start, so that no two players start at once
		play(4, RadioList.QUALITY_MED);
		waitFor(RadioService.EVENT_START_PLAYBACK, 1);
		send(RadioService.ACTION_PLAY_NEXT_STREAM);
		// The filtered ids are 0, 1, 3, 4, so next from 4 wraps to 0; currentChannel is already
		// set before the stream starts.
		assertEquals(0, RadioService.currentChannel.id);
		waitFor(RadioService.EVENT_START_PLAYBACK, 2);
		send(RadioService.ACTION_PLAY_PREV_STREAM);
		// Previous from 0 wraps back to the last id, 4.
		assertEquals(4, RadioService.currentChannel.id);
		waitFor(RadioService.EVENT_START_PLAYBACK, 3);
		send(RadioService.ACTION_PLAY_PREV_STREAM);
		assertEquals(3, RadioService.currentChannel.id);
		waitFor(RadioService.EVENT_START_PLAYBACK, 4);
		// The last step played channel 3, Smooth Jazz, at QUALITY_MED.
		assertTrue(TestSupport.server.requests.contains("/stream/smoothjazz/med"));
	}

	@Test
	public void playBranches() throws Exception {
		// with no current channel, next steps from the saved one
		app.getSharedPreferences("PCRadio", 0).edit().putInt(RadioService.FIELD_CHANNEL_ID, 3).commit();
		// Saved id 3 is Smooth Jazz, so next gives Dance Wave, id 4.
		send(RadioService.ACTION_PLAY_NEXT_STREAM);
		assertEquals(4, RadioService.currentChannel.id);
		waitFor(RadioService.EVENT_START_PLAYBACK, 1);
		// another quality of the playing channel plays it again rather than stopping it
		play(4, RadioList.QUALITY_LOW);
		waitFor(RadioService.EVENT_START_PLAYBACK, 2);
		assertTrue(TestSupport.server.requests.contains("/stream/dancewave/low"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		// a saved channel outside the filtered list has no next one
		RadioService.currentChannel = null;
		app.getSharedPreferences("PCRadio", 0).edit().putInt(RadioService.FIELD_CHANNEL_ID, 2).commit();
		send(RadioService.ACTION_PLAY_NEXT_STREAM);
		assertNull(RadioService.currentChannel);
		// With no next channel, the playing stream is stopped and the player field cleared.
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 1);
		assertNull(TestSupport.getStatic(RadioService.class, "multiPlayer"));
	}

	@Test
	public void stopReportsAndEndsTheService() throws Exception {
		play(0, RadioList.QUALITY_MED);
		// the first song's notification comes with the start; the next one 2 s later
		TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		send(RadioService.ACTION_STOP_PLAYBACK);
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		// the widget hears of the stop just after the broadcast
		TestSupport.waitFor(() -> app.getString(R.string.app_name).equals(last(PlayWidgetProvider.ACTION_UPDATE).getStringExtra(RadioService.FIELD_RADIO_TITLE)));
	}

	@Test
	public void statusTellsWhatPlays() throws Exception {
		// With nothing playing, status reports playback false, the widget gets the app's name as
		// its title, and the service stops itself.
		send(RadioService.ACTION_SEND_STATUS);
		assertFalse(last(RadioService.EVENT_STATUS).getBooleanExtra(RadioService.FIELD_PLAYBACK, true));
		assertEquals(app.getString(R.string.app_name), last(PlayWidgetProvider.ACTION_UPDATE).getStringExtra(RadioService.FIELD_RADIO_TITLE));
		assertTrue(shadowOf(service).isStoppedBySelf());
		play(1, RadioList.QUALITY_MED);
		// Waiting for the first song makes the status carry a song title as well.
		waitFor(RadioService.EVENT_SONG_INFO, 1);
		send(RadioService.ACTION_SEND_STATUS);
		Intent status = last(RadioService.EVENT_STATUS);
		assertEquals(1, status.getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
		assertEquals("Classic Rock", status.getStringExtra(RadioService.FIELD_RADIO_TITLE));
		assertEquals("classicrock - Song 1", status.getStringExtra(RadioService.FIELD_SONG_INFO));
		assertTrue(status.getBooleanExtra(RadioService.FIELD_PLAYBACK, false));
		assertFalse(status.getBooleanExtra(RadioService.FIELD_RECORDING, true));
	}

	@Test
	public void callsPausePlaybackAndIdleResumesIt() throws Exception {
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// idle with nothing paused starts nothing
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(TestSupport.getStatic(RadioService.class, "multiPlayer"));
		play(0, RadioList.QUALITY_MED);
		waitFor(RadioService.EVENT_START_PLAYBACK, 1);
		// Ringing stops playback, idle restarts it, which is the second start, and off-hook stops
		// it again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 1);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(RadioService.EVENT_START_PLAYBACK, 2);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 2);
	}

	@Test
	public void failingStreamIsRetriedThenGivenUp() throws Exception {
		// Channel 0's medium stream now gets a 404, so every attempt fails.
		RadioList.getInstance().getChannel(0).streamUrl = TestSupport.server.base + "/missing";
		play(0, RadioList.QUALITY_MED);
		// tried again after 2 s, from one timer at a time
		waitFor(RadioService.EVENT_START_CONNECTING, 3);
		// Only one Timer thread is alive, so the retries do not pile up timers.
		TestSupport.waitFor(() -> timerThreads() == 1);
		// A large count makes the next failure give up, as the toast, the reset and the self-stop
		// below show.
		TestSupport.setStatic(RadioService.class, "connectionAttemps", 150);
		waitFor(RadioService.EVENT_STOP_PLAYBACK, 1);
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestSupport.getStatic(RadioService.class, "connectionAttemps"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// a stop before the retry cancels it
		play(0, RadioList.QUALITY_MED);
		// the retry's timer is made just after the count grows
		TestSupport.waitFor(() -> Integer.valueOf(1).equals(TestSupport.getStatic(RadioService.class, "connectionAttemps")) && timerThreads() == 1);
		send(RadioService.ACTION_STOP_PLAYBACK);
		// Counted right after the stop; the 2.5 s sleep outlasts the 2 s retry delay, so a retry
		// that had not been cancelled would add a connect.
		int connects = sent(RadioService.EVENT_START_CONNECTING).size();
		Thread.sleep(2500);
		assertEquals(connects, sent(RadioService.EVENT_START_CONNECTING).size());
	}

	private static long timerThreads() {
		// java.util.Timer names its threads Timer-N, so this counts the live timers in the whole
		// JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	@Test
	public void recordingWritesTheStreamIntoAFile() throws Exception {
		// nothing has played yet
		File file = new File(app.getFilesDir(), "record.aac");
		Intent record = new Intent(RadioService.ACTION_RECODR_STREAM).putExtra(RadioService.FIELD_RECORD_FILENAME, file.getPath())
				.putExtra(RadioService.FIELD_RECORD_URL, TestSupport.server.base + "/stream/rockfm/med");
		send(record);
		// At least 4096 bytes shows stream data is written, not just an empty file made.
		TestSupport.waitFor(() -> sent(RadioService.EVENT_START_RECORDING).size() == 1 && file.length() >= 4096);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(RadioService.RECORD_NOTIFICATION_ID));
		// the same action again ends it
		send(record);
		// the service stops itself just after posting the toast
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && shadowOf(service).isStoppedBySelf());
		assertEquals(1, sent(RadioService.EVENT_STOP_RECORDING).size());
		assertNull(shadowOf(notifications).getNotification(RadioService.RECORD_NOTIFICATION_ID));
		assertEquals("File " + file.getPath() + " recorded", ShadowToast.getTextOfLatestToast());
		long size = file.length();
		Thread.sleep(300);
		// The server sends a block every 100 ms, so an unchanged size after 300 ms shows the
		// recorder stopped writing.
		assertEquals(size, file.length());
	}

	@Test
	public void failedRecordingReportsAnErrorAndRecordsNothing() throws Exception {
		// The recorder is used on its own here, with no service.
		StreamRecorder recorder = new StreamRecorder();
		BlockingQueue<String> stops = new ArrayBlockingQueue<String>(1);
		recorder.startRecording(TestSupport.server.base + "/missing", app.getFilesDir() + "/missing.aac", new RecordingListener() {
			public void onRecordingStart(String url, String name) {
				stops.add("started");
			}

			public void onRecordingStop(String url, String name, int size, boolean hasError) {
				stops.add(size + " " + hasError);
			}
		});
		// A 404 gives a single stop with size 0 and an error; a start reported first would put
		// "started" here and fail.
		assertEquals("0 true", stops.poll(10, TimeUnit.SECONDS));
		assertTrue(recorder.isStopRecording());
	}
}
