/*
 * Builds a popup from a channel's title, description and info and shows it hanging below the given
 * view.
 */
package com.prisaria.pcradio.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisaria.pcradio.R;
import com.prisaria.pcradio.data.RadioChannel;

/**
 * A popup by a channel's row with its title, description and info; a tap outside closes it.
 */
public class InfoPopup {

	private View anchor;
	private PopupWindow window;

	public InfoPopup(View anchor, RadioChannel channel) {
		this.anchor = anchor;
		// Inflated with no parent, so the popup's own wrap-content size applies.
		View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.info_popup, null);
		((TextView) view.findViewById(R.id.tvTitle)).setText(channel.title);
		((TextView) view.findViewById(R.id.tvDesc)).setText(channel.desc);
		((TextView) view.findViewById(R.id.tvInfo)).setText(channel.info);
		// Focusable, so it takes touches; with the background and the outside-touchable setting
		// below, a tap outside dismisses it.
		window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}
}
