/*
 * Places one widget through Robolectric's app widget shadow, then follows a play, a tap on next
 * and a stop by reading the texts of the widget's views as last updated. The service is built and
 * driven by hand through onStartCommand; its broadcasts reach the provider, which redraws the
 * views the test polls, so each check waits instead of reading once.
 */
package com.prisaria.pcradio.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prisaria.pcradio.R;
import com.prisaria.pcradio.TestSupport;
import com.prisaria.pcradio.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PlayWidgetProviderTest {

	private ShadowAppWidgetManager widgets;
	private int widgetId;

	private String text(int id) {
		// getViewFor renders the widget's views as last updated, so each call reads the current
		// text.
		return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	@Test
	public void placedWidgetShowsThePlaybackAndItsButtonsReachTheService() throws Exception {
		TestSupport.freshStart(true);
		Application app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgetId = widgets.createWidget(PlayWidgetProvider.class, R.layout.widget);
		// placing it asks the service for its state
		assertEquals(RadioService.ACTION_SEND_STATUS, shadowOf(app).getNextStartedService().getAction());

		RadioService service = Robolectric.buildService(RadioService.class).create().get();
		service.onStartCommand(new Intent(RadioService.ACTION_PLAY_STREAM).putExtra(RadioService.FIELD_CHANNEL_ID, 0), 0, 1);
		TestSupport.waitFor(() -> text(R.id.tvTitle).equals("Rock FM"));
		TestSupport.waitFor(() -> text(R.id.tvSong).equals("rockfm - Song 1"));

		widgets.getViewFor(widgetId).findViewById(R.id.btnNext).performClick();
		// Idling the main looper lets the click's pending intent run, starting the service with
		// the next action.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RadioService.ACTION_PLAY_NEXT_STREAM, shadowOf(app).getNextStartedService().getAction());

		service.onStartCommand(new Intent(RadioService.ACTION_STOP_PLAYBACK), 0, 1);
		// After a stop, the title falls back to the app's name.
		TestSupport.waitFor(() -> text(R.id.tvTitle).equals(app.getString(R.string.app_name)));
	}
}
