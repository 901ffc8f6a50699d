/*
 * Robolectric tests of the main screen against the stub server that TestSupport runs. setUp points
 * the list address at a path the server lacks, so the launch update fails and the screen shows the
 * list already stored. The tests then drive clicks, menu items and dialogs and check the adapters,
 * the stored file, the logs and the service intents the shadow application records. The fixture
 * has four channels visible by default, four genre groups with Featured first, and one more
 * channel that shows only when paid channels are on.
 */
package com.prisaria.pcradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.service.RadioService;
import com.prisaria.pcradio.utils.FileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {

	private Application app;
	private RadioActivity activity;
	private ExpandableListView groups;
	private ListView channels;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart(true);
		app = RuntimeEnvironment.getApplication();
		// The launch update fails here, so the stored list stays as it is.
		app.getSharedPreferences("PCRadio", 0).edit().putString(Dependence.SETTING_LIST_URL, TestSupport.server.base + "/missing").commit();
		start();
		// The failure toast shows the update ran and finished before any test starts.
		assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
	}

	private void start() throws InterruptedException {
		activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		groups = (ExpandableListView) activity.findViewById(R.id.elvGroups);
		channels = (ListView) activity.findViewById(R.id.lvChannels);
		// Waits until the update has ended either way: a failure toast appears or the genre list
		// has rows.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null || groups.getChildCount() > 0);
		// Drops the status request that onResume sends, so nextService returns only the intents a
		// test causes.
		shadowOf(app).clearStartedServices();
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		// Runs the queued receiver on the main looper so its effects are visible to the asserts
		// that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int background(View row) {
		return resourceOf(row.findViewById(R.id.llTitle).getBackground());
	}

	private View group(int position) {
		// Builds a fresh view from the adapter with no recycled view, so it reflects the adapter's
		// current state without a layout pass.
		return groups.getExpandableListAdapter().getGroupView(position, false, null, groups);
	}

	private View row(int position) {
		return channels.getAdapter().getView(position, null, channels);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int resourceOf(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void genreListShowsTheFeaturedGroupFirst() throws Exception {
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(4, adapter.getGroupCount());
		assertEquals("Featured", text(adapter.getGroupView(0, false, null, groups), R.id.tvTitle));
		assertEquals("Jazz", text(adapter.getGroupView(2, false, null, groups), R.id.tvTitle));
		assertEquals("Smooth Jazz", text(adapter.getChildView(0, 1, false, null, groups), R.id.tvTitle));
		// An expanded group view uses the selected background.
		assertEquals(R.drawable.group_selected_bg, resourceOf(adapter.getGroupView(0, true, null, groups).findViewById(R.id.llTitle).getBackground()));
	}

	@Test
	public void launchUpdateFillsTheLists() throws Exception {
		// With the stored list deleted, rows can come only from a successful update.
		new File(Dependence.RADIO_LIST_FILE).delete();
		TestSupport.freshStart(false);
		start();
		TestSupport.waitFor(() -> groups.getChildCount() == 4);
		// The update request carries the language as a query parameter.
		assertTrue(TestSupport.server.requests.contains("/list?lang=en"));
		// The one toast is setUp's failure; the successful update adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void flatListShowsTheFilteredChannels() throws Exception {
		shadowOf(activity).clickMenuItem(R.string.switch_view);
		assertEquals(View.VISIBLE, channels.getVisibility());
		assertEquals(View.GONE, groups.getVisibility());
		assertEquals(4, channels.getAdapter().getCount());
		((EditText) activity.findViewById(R.id.etSearch)).setText("rock");
		assertEquals(2, channels.getAdapter().getCount());
		assertEquals("Classic Rock", text(row(1), R.id.tvTitle));
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void starTogglesTheFavouriteAndSavesIt() throws Exception {
		View row = row(3);
		// Row 3 of the flat list is Dance Wave; the star click marks it as a favourite, rewrites
		// the stored list and logs under the Tracker tag.
		row.findViewById(R.id.ivFav).performClick();
		assertTrue(RadioList.getInstance().getList().get(3).favorite);
		assertTrue(FileUtils.readFile(Dependence.RADIO_LIST_FILE).contains("<title>Dance Wave</title><desc>Club hits</desc><img>"
				+ TestSupport.server.base + "/img/dancewave.png</img><country>7</country><genre_id>3</genre_id><favorite>true</favorite>"));
		assertEquals(R.drawable.ic_star_selected, resourceOf(((ImageView) row(3).findViewById(R.id.ivFav)).getDrawable()));
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("addToFavorites Dance Wave"));
		// A second click clears the favourite again in memory, on disk and in the icon.
		row(3).findViewById(R.id.ivFav).performClick();
		assertTrue(FileUtils.readFile(Dependence.RADIO_LIST_FILE).contains("<genre_id>3</genre_id><favorite>false</favorite>"));
		assertEquals(R.drawable.ic_star, resourceOf(((ImageView) row(3).findViewById(R.id.ivFav)).getDrawable()));
	}

	@Test
	public void infoButtonShowsTheChannelText() throws Exception {
		shadowOf(activity).clickMenuItem(R.string.switch_view);
		// Waits for a layout pass so the list has child views whose buttons can be clicked.
		TestSupport.waitFor(() -> channels.getChildCount() == 4);
		channels.getChildAt(1).findViewById(R.id.ivInfo).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("Classic Rock", text(popup.getContentView(), R.id.tvTitle));
		assertEquals("The old guard", text(popup.getContentView(), R.id.tvDesc));
		assertEquals("64 kbit/s", text(popup.getContentView(), R.id.tvInfo));
	}

	@Test
	public void tappingAChannelPlaysItWithTheChosenQuality() throws Exception {
		shadowOf(activity).clickMenuItem(R.string.quality);
		// Picking an item stores its index as the quality, so QUALITY_HI doubles as the index
		// here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RadioList.QUALITY_HI);
		groups.expandGroup(1);
		// flat positions: Featured, Rock, then Rock's channels Rock FM and Classic Rock
		groups.performItemClick(null, 3, 0);
		Intent play = nextService();
		assertEquals(RadioService.ACTION_PLAY_STREAM, play.getAction());
		assertEquals(1, play.getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
		assertEquals(RadioList.QUALITY_HI, play.getIntExtra(RadioService.FIELD_QUALITY, -1));
		// Flat position 3 is Dance Wave, channel id 4.
		channels.performItemClick(null, 3, 3);
		assertEquals(4, nextService().getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
	}

	@Test
	public void controlsReachTheService() throws Exception {
		shadowOf(activity).clickMenuItem(R.string.stop);
		assertEquals(RadioService.ACTION_STOP_PLAYBACK, nextService().getAction());
		shadowOf(activity).clickMenuItem(R.string.prev);
		assertEquals(RadioService.ACTION_PLAY_PREV_STREAM, nextService().getAction());
		shadowOf(activity).clickMenuItem(R.string.next);
		assertEquals(RadioService.ACTION_PLAY_NEXT_STREAM, nextService().getAction());
		// nothing plays, so there is nothing to record
		shadowOf(activity).clickMenuItem(R.string.record);
		assertNull(nextService());
		// Record reads the channel from RadioService.currentChannel, so the test sets it before
		// the start broadcast turns playing on.
		RadioService.currentChannel = RadioList.getInstance().getChannel(3);
		broadcast(new Intent(RadioService.EVENT_START_PLAYBACK).putExtra(RadioService.FIELD_CHANNEL_ID, 3));
		shadowOf(activity).clickMenuItem(R.string.record);
		Intent record = nextService();
		assertEquals(RadioService.ACTION_RECODR_STREAM, record.getAction());
		// No quality was chosen, so the default medium quality picks the med stream.
		assertEquals(TestSupport.server.base + "/stream/smoothjazz/med", record.getStringExtra(RadioService.FIELD_RECORD_URL));
		// The title, then an eight-digit date and a six-digit time, following the activity's
		// timestamp pattern.
		assertTrue(record.getStringExtra(RadioService.FIELD_RECORD_FILENAME).matches(".*/Smooth Jazz_\\d{8}_\\d{6}\\.aac"));
	}

	@Test
	public void playbackBroadcastsHighlightThePlayingChannel() throws Exception {
		RadioService.currentChannel = RadioList.getInstance().getChannel(3);
		broadcast(new Intent(RadioService.EVENT_START_PLAYBACK).putExtra(RadioService.FIELD_CHANNEL_ID, 3).putExtra(RadioService.FIELD_RADIO_TITLE, "Smooth Jazz"));
		// Channel id 3 is flat row 2 and belongs to group 2, Jazz; those two get the playing
		// backgrounds and the others keep the plain ones.
		assertEquals(R.drawable.channel_selected_bg, background(row(2)));
		assertEquals(R.drawable.channel_bg, background(row(0)));
		assertEquals(R.drawable.group_play_bg, background(group(2)));
		assertEquals(R.drawable.group_bg, background(group(1)));
		broadcast(new Intent(RadioService.EVENT_SONG_INFO).putExtra(RadioService.FIELD_SONG_INFO, "Artist - Song"));
		assertEquals("Artist - Song", text(activity.getWindow().getDecorView(), R.id.tvSong));
		// A stop carries no playback field, so the activity treats it as not playing and the
		// highlight goes.
		broadcast(new Intent(RadioService.EVENT_STOP_PLAYBACK));
		assertEquals(R.drawable.channel_bg, background(row(2)));
		// A status with the playback field set to true turns the highlight back on.
		broadcast(new Intent(RadioService.EVENT_STATUS).putExtra(RadioService.FIELD_PLAYBACK, true));
		assertEquals(R.drawable.channel_selected_bg, background(row(2)));
	}

	@Test
	public void menuFiltersChangeBothLists() throws Exception {
		shadowOf(activity).clickMenuItem(R.string.country);
		ShadowAlertDialog countries = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("All", countries.getItems()[0]);
		assertEquals("Germany", countries.getItems()[2]);
		// The third entry passes which - 1, country id 1, which leaves two channels in three
		// groups.
		countries.clickOnItem(2);
		assertEquals(2, channels.getAdapter().getCount());
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		shadowOf(activity).clickMenuItem(R.string.country);
		// Entry 0 is "all" (country id -1) and brings back all four channels.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(4, channels.getAdapter().getCount());
		shadowOf(activity).clickMenuItem(R.string.show_paid);
		// Showing paid channels adds the fifth.
		assertEquals(5, channels.getAdapter().getCount());
		shadowOf(activity).clickMenuItem(R.string.favorites_only);
		// None of the stored channels is a favourite, so both lists become empty.
		assertEquals(0, channels.getAdapter().getCount());
		assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
	}
}
