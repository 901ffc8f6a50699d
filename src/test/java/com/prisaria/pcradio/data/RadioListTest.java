/*
 * Checks RadioList against the station list that StubServer writes: loading the stored file,
 * downloading and unpacking a fresh zip, saving and reloading, and the search, paid, country and
 * favourite filters. Each test starts from freshStart(true) and an empty search text, and the
 * expected titles below are the filtered list that results, with the paid Jazz Club hidden unless
 * setShowPayed(true) is called.
 */
package com.prisaria.pcradio.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prisaria.pcradio.Dependence;
import com.prisaria.pcradio.TestSupport;
import com.prisaria.pcradio.utils.FileUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {

	private RadioList list;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart(true);
		list = RadioList.getInstance();
		// The expected lists in every test are taken after this call.
		list.setSearchText("");
	}

	static List<String> titles(List<RadioChannel> channels) {
		return channels.stream().map(channel -> channel.title).collect(Collectors.toList());
	}

	static List<String> names(List<GroupItem> groups) {
		return groups.stream().map(group -> group.name).collect(Collectors.toList());
	}

	/**
	 * Turns downloadZip's callback into a return value: the call itself must report true, then the
	 * result is awaited for at most 10 s, and null means no callback came.
	 */
	private Boolean download(String url) throws InterruptedException {
		BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(1);
		assertTrue(list.downloadZip(url, success -> result.add(success)));
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void loadsTheStoredList() {
		assertEquals(asList("Featured", "Rock", "Jazz", "Dance"), names(list.getGenres()));
		ArrayList<CharSequence> countries = new ArrayList<CharSequence>();
		list.fillCountriesArray(countries);
		assertEquals(asList("Russia", "Germany"), countries);
		// Jazz Club is missing because it is paid and paid channels are hidden here.
		assertEquals(asList("Rock FM", "Classic Rock", "Smooth Jazz", "Dance Wave"), titles(list.getList()));
		// The file's addresses held {base}, which StubServer.list() replaced with the running
		// server's address.
		assertEquals(TestSupport.server.base + "/stream/rockfm/hi", list.getList().get(0).getStream(RadioList.QUALITY_HI));
	}

	@Test
	public void downloadZipUpdatesTheListAndKeepsFavourites() throws Exception {
		list.findByTitle("Dance Wave", list.getList()).favorite = true;
		assertEquals(Boolean.TRUE, download(TestSupport.server.base + "/list"));
		// The request carries lang=en, the language of Robolectric's default locale.
		assertTrue(TestSupport.server.requests.contains("/list?lang=en"));
		RadioChannel updated = list.findByTitle("Dance Wave", list.getList());
		// The stored channels have ids 0 to 4, so an id of 5 or more shows the channel came from
		// the downloaded list, while its favourite flag carried over.
		assertTrue(updated.id >= 5);
		assertTrue(updated.favorite);
		// Rebuilding from storage shows the favourite was written to the file, not only kept in
		// memory.
		TestSupport.freshStart(false);
		RadioList.getInstance().setSearchText("");
		assertTrue(RadioList.getInstance().findByTitle("Dance Wave", RadioList.getInstance().getList()).favorite);
	}

	@Test
	public void failedDownloadOrBadZipReportsFalseAndKeepsTheList() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
		// first address is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String stored = FileUtils.readFile(Dependence.RADIO_LIST_FILE);
		RadioChannel first = list.getList().get(0);
		// A refused connection, a 404, a PNG that is not a zip, and a zip whose XML ends inside
		// its first genre.
		for (String url : asList("http://localhost:" + closedPort + "/list", TestSupport.server.base + "/missing", TestSupport.server.base + "/img/logo.png",
				TestSupport.server.base + "/list/truncated")) {
			assertEquals(url, Boolean.FALSE, download(url));
		}
		assertEquals(asList("Featured", "Rock", "Jazz", "Dance"), names(list.getGenres()));
		// assertSame shows the channel object in memory was not replaced, not merely equal.
		assertSame(first, list.getChannel(first.id));
		assertEquals(stored, FileUtils.readFile(Dependence.RADIO_LIST_FILE));
	}

	@Test
	public void saveThenLoadGivesTheSameList() throws Exception {
		// Paid channels are shown both before and after, so describe covers all five channels.
		list.setShowPayed(true);
		list.getList().get(2).favorite = true;
		list.save();
		String saved = describe(list);
		TestSupport.freshStart(false);
		RadioList loaded = RadioList.getInstance();
		loaded.setShowPayed(true);
		assertEquals(saved, describe(loaded));
		// With paid channels shown, index 2 is Jazz Club, and this line confirms its favourite
		// flag survived the reload.
		assertTrue(saved.contains("Jazz Club true"));
	}

	/**
	 * Joins the genre names and every saved field of each channel into one string, so one
	 * assertEquals compares all that save and load must keep.
	 */
	private static String describe(RadioList list) {
		StringBuilder text = new StringBuilder(names(list.getGenres()).toString());
		for (RadioChannel c : list.getList()) {
			text.append('\n').append(String.join(" ", c.title, String.valueOf(c.favorite), c.desc, c.imageUrl, c.info, c.lowStreamUrl,
					c.streamUrl, c.hiStreamUrl, c.countryId + " " + c.genreId + " " + c.featured + " " + c.pay));
		}
		return text.toString();
	}

	@Test
	public void filtersChangeTheListAndTheGenres() {
		// The search ignores case: JAZZ finds Smooth Jazz.
		list.setSearchText("JAZZ");
		assertEquals(asList("Smooth Jazz"), titles(list.getList()));
		// the featured group keeps all featured channels
		assertEquals(asList("Featured", "Jazz"), names(list.getGenres()));
		assertEquals(asList("Rock FM", "Smooth Jazz"), titles(list.getByGenre(RadioList.FEATURED_GROUP_ID)));

		list.setShowPayed(true);
		assertEquals(asList("Jazz Club", "Smooth Jazz"), titles(list.getList()));
		// getByGenre(2) returns both jazz channels once paid ones are shown.
		assertEquals(asList("Jazz Club", "Smooth Jazz"), titles(list.getByGenre(2)));

		list.setSearchText("");
		// Country 1 holds only Classic Rock and Smooth Jazz, so Dance leaves the genres while
		// Featured stays.
		list.setCurrentCountryId(1);
		assertEquals(asList("Classic Rock", "Smooth Jazz"), titles(list.getList()));
		assertEquals(asList("Featured", "Rock", "Jazz"), names(list.getGenres()));
		// -1 lifts the country filter; all five channels show because paid ones are still shown.
		list.setCurrentCountryId(-1);
		assertEquals(5, list.getList().size());

		list.findByTitle("Dance Wave", list.getList()).favorite = true;
		// Dance Wave is the only favourite set in this test, so it is the whole list.
		list.showFavorite(true);
		assertEquals(asList("Dance Wave"), titles(list.getList()));
		// with favourites only, the featured group is matched by genre and so is empty
		assertEquals(asList("Dance"), names(list.getGenres()));
	}
}
