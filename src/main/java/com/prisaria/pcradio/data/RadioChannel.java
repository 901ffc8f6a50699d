/*
 * Holds one radio station's metadata and its stream addresses in three qualities. It carries a
 * favorite flag that the list adapters toggle, and getStream picks the stream for a requested
 * quality.
 */
package com.prisaria.pcradio.data;

public class RadioChannel {
	public int id;
	public String title;
	public String desc;
	public String streamUrl;
	public String lowStreamUrl;
	public String hiStreamUrl;
	public int countryId;
	public int genreId;
	public String imageUrl;
	public boolean favorite = false;
	public boolean featured = false;
	public boolean pay = false;
	public String info;
	
	public RadioChannel() {
		
	}
	
	public RadioChannel(int id) {
		this.id = id;
	}
	
	public RadioChannel(int id, String title, String desc, String streamUrl, String lowStreamUrl, String hiStreamUrl, int country, int genre, String imageUrl, boolean favorite, boolean featured, String info) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		// Null stream URLs become empty strings, which getStream treats as absent; getStream calls
		// equalsIgnoreCase on the low and high URLs, so they must not be null.
		this.streamUrl = (streamUrl==null) ? "" : streamUrl;
		this.hiStreamUrl = (hiStreamUrl==null) ? "" : hiStreamUrl;
		this.lowStreamUrl = (lowStreamUrl==null) ? "" : lowStreamUrl;
		this.countryId = country;
		this.genreId = genre;
		this.imageUrl = imageUrl;
		this.favorite = favorite;
		this.featured = featured;
		this.info = info;
	}
	
	/**
	 * quality is RadioList's QUALITY_LOW, QUALITY_MED or QUALITY_HI. An empty low or high URL, or
	 * any other value, falls back to streamUrl.
	 */
	public String getStream(int quality) {
		String res = streamUrl;
		
		switch (quality) {
		case RadioList.QUALITY_LOW:
			if (!lowStreamUrl.equalsIgnoreCase("")) res = lowStreamUrl;
			break;
		// Medium always uses streamUrl and ignores the low and high alternatives.
		case RadioList.QUALITY_MED: res = streamUrl;
			break;
		case RadioList.QUALITY_HI:
			if (!hiStreamUrl.equalsIgnoreCase("")) res = hiStreamUrl;
			break;
		}
		
		return res;
	}
}
