/*
 * Runs the real start-up path once against the stub server. It builds the activity, waits for the
 * list request and a non-empty shared list, and expands the first group. It then walks the genre
 * adapter to print each group and its channels, with a star after favourites, and renders the
 * window into a PNG.
 */
package com.prisaria.pcradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.prisaria.pcradio.data.GroupItem;
import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not part of the test run): starts the app as Android does, with the
 * stub list and stream server running and the list address pointed at it, lets the list update
 * finish, prints what the main screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.freshStart(false);
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		TestSupport.waitFor(() -> TestSupport.server.requests.contains("/list?lang=en") && !RadioList.getInstance().isClear());
		// The half-second pause after the list fills gives background work still running time to
		// end before the screen is read.
		Thread.sleep(500);
		ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.elvGroups);
		groups.expandGroup(0);
		TestSupport.waitFor(() -> true);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			System.out.println("[" + ((GroupItem) adapter.getGroup(g)).name + "]");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				RadioChannel channel = (RadioChannel) adapter.getChild(g, c);
				System.out.println("  " + channel.title + (channel.favorite ? " *" : "") + " - " + channel.desc);
			}
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the native graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/screen.png");
		TestSupport.server.stop();
	}
}
