/*
 * Sets up the application at start: it keeps the application context for static access, fills
 * Dependence's paths and configures the shared image loader before any screen or service runs.
 * Other code reaches these through the static getters and fields.
 */
package com.prisaria.pcradio;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApp extends Application {

	public static Typeface tfFontBold;

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// Must run before anything reads Dependence's paths, which stay null until then.
		Dependence.init(this);
		tfFontBold = Typeface.DEFAULT_BOLD;
		// Images are kept on disk too, where the service's notification and the widget find them.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
	}

	public static Context getContext() {
		return context;
	}

	public static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}
}
