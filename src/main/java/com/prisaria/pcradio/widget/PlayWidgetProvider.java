/*
 * Home-screen widget that keeps no state of its own: it asks RadioService for a status on update,
 * redraws itself from the broadcast the service sends back, and turns its three buttons into
 * broadcasts to itself that it forwards to the service as play, next and previous. Each redraw
 * updates every placed instance of this widget with the same views.
 */
package com.prisaria.pcradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.prisaria.pcradio.MyApp;
import com.prisaria.pcradio.R;
import com.prisaria.pcradio.service.RadioService;

/**
 * Home-screen widget: shows the station and song that RadioService sends it, and hands its
 * buttons on to the service.
 */
public class PlayWidgetProvider extends AppWidgetProvider {

	// The action that RadioService.sendToWidget writes.
	public static final String ACTION_UPDATE = "com.maxxt.radio.ACTION_WIDGET_UPDATE";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The service answers with the widget update action.
		startService(context, RadioService.ACTION_SEND_STATUS);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The widget's own actions are checked first; anything else goes to the base class, so
		// standard widget broadcasts still reach onUpdate.
		if (ACTION_UPDATE.equals(action)) {
			show(context, intent);
		} else if (RadioService.ACTION_WIDGET_PLAY.equals(action)) {
			// The play intent carries no channel or quality, so the service decides what to play.
			startService(context, RadioService.ACTION_PLAY_STREAM);
		} else if (RadioService.ACTION_WIDGET_NEXT.equals(action)) {
			startService(context, RadioService.ACTION_PLAY_NEXT_STREAM);
		} else if (RadioService.ACTION_WIDGET_PREV.equals(action)) {
			startService(context, RadioService.ACTION_PLAY_PREV_STREAM);
		} else {
			super.onReceive(context, intent);
		}
	}

	private void show(Context context, Intent intent) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.tvTitle, intent.getStringExtra(RadioService.FIELD_RADIO_TITLE));
		views.setTextViewText(R.id.tvSong, intent.getStringExtra(RadioService.FIELD_SONG_INFO));
		// The image isn't downloaded here; it is looked up in the image loader's disk cache under
		// the "imageUrl" extra and decoded from that file.
		String image = MyApp.getImageLoader().getDiscCache().get(intent.getStringExtra("imageUrl")).getPath();
		views.setImageViewBitmap(R.id.ivImage, BitmapFactory.decodeFile(image));
		views.setOnClickPendingIntent(R.id.btnPrev, buttonIntent(context, RadioService.ACTION_WIDGET_PREV));
		views.setOnClickPendingIntent(R.id.btnPlay, buttonIntent(context, RadioService.ACTION_WIDGET_PLAY));
		views.setOnClickPendingIntent(R.id.btnNext, buttonIntent(context, RadioService.ACTION_WIDGET_NEXT));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class)), views);
	}

	private PendingIntent buttonIntent(Context context, String action) {
		// Button taps come back to this provider rather than going to the service, and onReceive
		// forwards them. Request code 0 is shared, but the three actions differ, so each button
		// keeps its own pending intent.
		Intent intent = new Intent(context, PlayWidgetProvider.class).setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void startService(Context context, String action) {
		context.startService(new Intent(context, RadioService.class).setAction(action));
	}
}
