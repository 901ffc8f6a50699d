/*
 * Shows the shared station list either grouped by genre or as one flat list, and turns taps and
 * menu choices into intents for RadioService. Both adapters read the same RadioList, so each
 * filter (search, favourites, paid, country) is set there and refresh then notifies both adapters.
 * Playback state flows back through the service's broadcasts, which update the highlight and the
 * song line while the screen is resumed. The list is fetched from the server once, on create.
 */
package com.prisaria.pcradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaria.pcradio.adapters.ChannelsGroupAdapter;
import com.prisaria.pcradio.adapters.ChannelsListAdapter;
import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.service.RadioService;
import com.prisaria.pcradio.utils.UpdateCompleteListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen: the station list by genre or as one flat list, its filters, and the controls
 * that reach RadioService, whose broadcasts it follows.
 */
public class RadioActivity extends Activity {

	private RadioList radioList;
	private ChannelsGroupAdapter groupAdapter;
	private ChannelsListAdapter listAdapter;
	private ExpandableListView elvGroups;
	private ListView lvChannels;
	private TextView tvSong;
	/**
	 * Index into the qualities array: the dialog shows it as the checked item, and play and record
	 * pass the same number on as the stream quality.
	 */
	private int quality = RadioList.QUALITY_MED;
	/**
	 * Set only from service broadcasts; record does nothing while it is false.
	 */
	private boolean playing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		radioList = RadioList.getInstance();
		// Clears any search text the shared list still holds, so the filter matches the empty
		// search box.
		radioList.setSearchText("");

		groupAdapter = new ChannelsGroupAdapter(this);
		listAdapter = new ChannelsListAdapter(this);
		elvGroups = (ExpandableListView) findViewById(R.id.elvGroups);
		lvChannels = (ListView) findViewById(R.id.lvChannels);
		tvSong = (TextView) findViewById(R.id.tvSong);
		elvGroups.setAdapter(groupAdapter);
		lvChannels.setAdapter(listAdapter);
		elvGroups.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				play((RadioChannel) groupAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play((RadioChannel) listAdapter.getItem(position));
			}
		});
		((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each keystroke sets the filter on the shared list and redraws both views, so the
				// flat and grouped lists always show the same matches.
				radioList.setSearchText(s.toString());
				refresh();
			}
		});

		String listUrl = getSharedPreferences("PCRadio", MODE_PRIVATE).getString(Dependence.SETTING_LIST_URL, Dependence.DEFAULT_LIST_URL);
		radioList.downloadZip(listUrl, new UpdateCompleteListener() {
			public void onUpdateComplete(final boolean success) {
				// The listener may be called off the main thread, so the toast and adapter
				// notifications are posted to it.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!success) {
							Toast.makeText(RadioActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
						}
						// Refreshes on failure too, so whatever the shared list holds is shown.
						refresh();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(RadioService.EVENT_START_PLAYBACK);
		filter.addAction(RadioService.EVENT_STOP_PLAYBACK);
		filter.addAction(RadioService.EVENT_STATUS);
		filter.addAction(RadioService.EVENT_SONG_INFO);
		registerReceiver(receiver, filter);
		// Asks the service for a status broadcast so the highlight matches playback that changed
		// while the screen was paused; the receiver is registered first so it catches the answer.
		startService(serviceIntent(RadioService.ACTION_SEND_STATUS));
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; broadcasts sent while paused are missed, and
		// the status request on resume makes up for them.
		unregisterReceiver(receiver);
		super.onPause();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RadioService.EVENT_SONG_INFO)) {
				tvSong.setText(intent.getStringExtra(RadioService.FIELD_SONG_INFO));
				return;
			}
			// EVENT_STATUS says whether it plays; a stop has no such field.
			playing = intent.getAction().equals(RadioService.EVENT_START_PLAYBACK) || intent.getBooleanExtra(RadioService.FIELD_PLAYBACK, false);
			int id = intent.getIntExtra(RadioService.FIELD_CHANNEL_ID, 0);
			groupAdapter.setPlaying(playing, id);
			listAdapter.setPlaying(playing, id);
			// While playing, the line shows the station title until a song info broadcast replaces
			// it; a stop clears it.
			tvSong.setText(playing ? intent.getStringExtra(RadioService.FIELD_RADIO_TITLE) : "");
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id is its title's string id.
		menu.add(0, R.string.switch_view, 0, R.string.switch_view);
		menu.add(0, R.string.favorites_only, 0, R.string.favorites_only).setCheckable(true);
		menu.add(0, R.string.show_paid, 0, R.string.show_paid).setCheckable(true);
		menu.add(0, R.string.country, 0, R.string.country);
		menu.add(0, R.string.quality, 0, R.string.quality);
		menu.add(0, R.string.stop, 0, R.string.stop);
		menu.add(0, R.string.prev, 0, R.string.prev);
		menu.add(0, R.string.next, 0, R.string.next);
		menu.add(0, R.string.record, 0, R.string.record);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.switch_view:
			// Exactly one of the two lists is visible; this swaps them, judged by the genre list's
			// current visibility.
			boolean groups = elvGroups.getVisibility() == View.VISIBLE;
			elvGroups.setVisibility(groups ? View.GONE : View.VISIBLE);
			lvChannels.setVisibility(groups ? View.VISIBLE : View.GONE);
			break;
		case R.string.favorites_only:
			// Options menu items don't flip their own check mark, so it is flipped here before its
			// new value is applied.
			item.setChecked(!item.isChecked());
			radioList.showFavorite(item.isChecked());
			refresh();
			break;
		case R.string.show_paid:
			item.setChecked(!item.isChecked());
			radioList.setShowPayed(item.isChecked());
			refresh();
			break;
		case R.string.country:
			ArrayList<CharSequence> countries = new ArrayList<CharSequence>();
			// The "all" entry goes first, so country names start at index 1; a tap on the third
			// entry, for example, passes country id 1.
			countries.add(getString(R.string.all_countries));
			radioList.fillCountriesArray(countries);
			new AlertDialog.Builder(this).setTitle(R.string.country).setItems(countries.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The first entry is "all", which is -1.
					radioList.setCurrentCountryId(which - 1);
					refresh();
				}
			}).show();
			break;
		case R.string.quality:
			// The dialog only stores the choice; it takes effect on the next play or record.
			new AlertDialog.Builder(this).setTitle(R.string.quality).setSingleChoiceItems(R.array.qualities, quality, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					quality = which;
					dialog.dismiss();
				}
			}).show();
			break;
		case R.string.stop:
			startService(serviceIntent(RadioService.ACTION_STOP_PLAYBACK));
			break;
		case R.string.prev:
			startService(serviceIntent(RadioService.ACTION_PLAY_PREV_STREAM));
			break;
		case R.string.next:
			startService(serviceIntent(RadioService.ACTION_PLAY_NEXT_STREAM));
			break;
		case R.string.record:
			// Recording needs a playing channel; it takes the service's current channel and the
			// quality chosen here.
			if (playing) {
				RadioChannel channel = RadioService.currentChannel;
				// The date and time, to the second, keep names of repeated recordings of one
				// channel apart; the file goes to the app's external files folder as
				// title_yyyyMMdd_HHmmss.aac.
				String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				startService(serviceIntent(RadioService.ACTION_RECODR_STREAM)
						.putExtra(RadioService.FIELD_RECORD_URL, channel.getStream(quality))
						.putExtra(RadioService.FIELD_RECORD_FILENAME, new File(getExternalFilesDir(null), channel.title + "_" + time + ".aac").getPath()));
			}
			break;
		}
		return true;
	}

	private void play(RadioChannel channel) {
		// Playback is left to the service; the highlight changes only when its start broadcast
		// arrives.
		startService(serviceIntent(RadioService.ACTION_PLAY_STREAM)
				.putExtra(RadioService.FIELD_CHANNEL_ID, channel.id)
				.putExtra(RadioService.FIELD_QUALITY, quality));
	}

	private Intent serviceIntent(String action) {
		return new Intent(this, RadioService.class).setAction(action);
	}

	private void refresh() {
		groupAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
	}
}
