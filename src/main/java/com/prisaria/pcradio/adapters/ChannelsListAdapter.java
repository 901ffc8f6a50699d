/*
 * Shows every channel from the RadioList singleton as one flat list, building rows the same way as
 * the grouped adapter's channel rows. Each row has a title, a remote image, a favorite star that
 * toggles and saves, and an info button that opens a popup. setPlaying records whether playback is
 * active and redraws the list. While it is true, the row whose id matches
 * RadioService.currentChannel gets the selected background.
 */
package com.prisaria.pcradio.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.prisaria.pcradio.MyApp;
import com.prisaria.pcradio.R;
import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.popup.InfoPopup;
import com.prisaria.pcradio.service.RadioService;

public class ChannelsListAdapter extends BaseAdapter {

	Handler handler = new Handler();
	
	Context context;
	LayoutInflater inflater;
	RadioList radioList;
	
	public ChannelsListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		radioList = RadioList.getInstance();
	}
	
	@Override
	public int getCount() {
		return radioList.getList().size();
	}

	@Override
	public Object getItem(int position) {		
		return radioList.getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it follows the row's place in the list rather than the
		// channel.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
            v = inflater.inflate(R.layout.channel, null);
            ((TextView) v.findViewById(R.id.tvTitle)).setTypeface(MyApp.tfFontBold);
        }
		
		final RadioChannel channel = radioList.getList().get(position);
		if (channel != null) {
			((TextView) v.findViewById(R.id.tvTitle)).setText(channel.title);
			// Reattached on every bind so a recycled row toggles the channel it currently shows.
			v.findViewById(R.id.ivFav).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					channel.favorite = !channel.favorite;
					if (channel.favorite) {
						EasyTracker.getInstance();
						EasyTracker.getTracker().trackEvent("addToFavorites", channel.title,channel.streamUrl, null);
					}
					radioList.save();
					// Redraws all rows so the star icon chosen further down reflects the toggled
					// flag.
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
			
			// Cleared first so a reused row does not keep another channel's highlight.
			v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.channel_bg);
			
			// RadioService.currentChannel must be non-null whenever inPlaying is true.
			if (inPlaying && (RadioService.currentChannel.id == channel.id)) {
				v.findViewById(R.id.llTitle).setBackgroundResource(R.drawable.channel_selected_bg);
			}
		}
		return v;
	}

	private boolean inPlaying = false;
	
	public void setPlaying(boolean play, int id) {
		inPlaying = play;
		notifyDataSetChanged();
	}

}
