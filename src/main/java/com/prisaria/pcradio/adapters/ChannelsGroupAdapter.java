/*
 * Feeds an expandable list with genres as groups and each genre's channels as children. Both
 * levels are read from the shared RadioList singleton on every call rather than cached. Rows are
 * inflated once and rebound when reused; each channel row's star toggles its favorite flag and its
 * info button opens a popup. setPlaying stores a flag and requests a redraw. While the flag is
 * true, rows compare against RadioService.currentChannel to highlight the playing channel and its
 * genre.
 */
package com.prisaria.pcradio.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.prisaria.pcradio.MyApp;
import com.prisaria.pcradio.R;
import com.prisaria.pcradio.data.GroupItem;
import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.popup.InfoPopup;
import com.prisaria.pcradio.service.RadioService;

public class ChannelsGroupAdapter extends BaseExpandableListAdapter {

	Handler handler = new Handler();
	
	Context context;
	LayoutInflater inflater;
	/**
	 * Every count and lookup goes through this singleton on each call, so changes to its lists
	 * appear after notifyDataSetChanged.
	 */
	RadioList radioList;
	
	public ChannelsGroupAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		radioList = RadioList.getInstance();
	}
	
	@Override
	public int getGroupCount() {
		return radioList.getGenres().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Resolves the position to a genre id and then takes that genre's channels, so the count
		// matches the list that getChild and getChildView index into.
		return radioList.getByGenre(radioList.getGenres().get(groupPosition).id).size();
	}

	@Override
	public Object getGroup(int groupPosition) {		
		return radioList.getGenres().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return radioList.getByGenre(radioList.getGenres().get(groupPosition).id).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// For example, group 2 and child 5 give 2005; the ids stay distinct while each genre holds
		// fewer than 1000 channels.
		return (groupPosition*1000)+childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
            // The typeface is set only when inflating, since a recycled view keeps it.
            v = inflater.inflate(R.layout.group, null);
            ((TextView) v.findViewById(R.id.tvTitle)).setTypeface(MyApp.tfFontBold);
        }		
		((TextView) v.findViewById(R.id.tvTitle)).setText(radioList.getGenres().get(groupPosition).name);
		
		if (isExpanded) {
			v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.group_selected_bg);
		} else {
			v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.group_bg);
		}
		
		// Runs after the expanded/collapsed choice so the playing genre's background overrides
		// both; RadioService.currentChannel must be non-null while inPlaying is true.
		if (inPlaying && (RadioService.currentChannel.genreId == radioList.getGenres().get(groupPosition).id)) {
			v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.group_play_bg);
		}
		
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
            v = inflater.inflate(R.layout.channel, null);
            ((TextView) v.findViewById(R.id.tvTitle)).setTypeface(MyApp.tfFontBold);
        }
		
		final RadioChannel channel = radioList.getByGenre(radioList.getGenres().get(groupPosition).id).get(childPosition);
		
		if (channel != null) {
			((TextView) v.findViewById(R.id.tvTitle)).setText(channel.title);
			// Listeners are reattached on every bind so that a recycled row acts on the channel it
			// now shows, not the one it was first built for.
			v.findViewById(R.id.ivFav).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					channel.favorite = !channel.favorite;
					// Only additions are tracked, but save and redraw run in both directions so
					// the star icon set below matches the new state.
					if (channel.favorite) {
						EasyTracker.getInstance();
						EasyTracker.getTracker().trackEvent("addToFavorites", channel.title,channel.streamUrl, null);
					}
					radioList.save();
					notifyDataSetChanged();
				}
			});
			
			v.findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new InfoPopup(view, channel).show();
				}
			});
			
			if (channel.favorite) {
				((ImageView)v.findViewById(R.id.ivFav)).setImageResource(R.drawable.ic_star_selected);
			} else {
				((ImageView)v.findViewById(R.id.ivFav)).setImageResource(R.drawable.ic_star);
			}
			
			MyApp.getImageLoader().displayImage(channel.imageUrl, (ImageView)v.findViewById(R.id.ivImage));
			
			// Reset first because a recycled row may still carry the highlighted background from
			// another channel.
			v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.channel_bg);
			
			if (inPlaying && (RadioService.currentChannel.id == channel.id)) {
				v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.channel_selected_bg);
			}
		}
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Starts false, so nothing is highlighted until setPlaying(true, ...) is called.
	 */
	private boolean inPlaying = false;
	
	public void setPlaying(boolean play, int id) {
		inPlaying = play;
		notifyDataSetChanged();
	}

}
