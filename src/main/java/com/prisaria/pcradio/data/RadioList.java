/*
 * Holds the station catalogue as a single shared instance. Channels, countries and genres are read
 * from an XML file through SAX listeners, filtered by country, paid status, favorites and a title
 * search, and written back as XML. Each filter setter stores its value and rebuilds filteredList
 * from list; getList and next/previous navigation read filteredList, while the genre queries apply
 * the same tests directly to list. A downloaded archive is unpacked and parsed, then merged so
 * that favorites carry over by title, and finally saved and refiltered.
 */
package com.prisaria.pcradio.data;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prisaria.pcradio.Dependence;
import com.prisaria.pcradio.MyApp;
import com.prisaria.pcradio.R;
import com.prisaria.pcradio.utils.DownloadResult;
import com.prisaria.pcradio.utils.FileDownloader;
import com.prisaria.pcradio.utils.FileUtils;
import com.prisaria.pcradio.utils.ListUtils;
import com.prisaria.pcradio.utils.RequestCompleteListener;
import com.prisaria.pcradio.utils.UpdateCompleteListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class RadioList {

  /**
   * Id of a synthetic genre that parseList puts first in genres and buildXml leaves out, so it is
   * never stored in the file and is re-added on every parse.
   */
  public static final int FEATURED_GROUP_ID = -9000;

  public static final int QUALITY_LOW = 0;
  public static final int QUALITY_MED = 1;
  public static final int QUALITY_HI  = 2;

  private static RadioList instance;
  
  /**
   * Derived from list by the four filter fields below. load does not rebuild it, so it keeps its
   * old contents until a filter setter or update runs.
   */
  private ArrayList<RadioChannel> filteredList = new ArrayList<RadioChannel>();
  private ArrayList<RadioChannel> list = new ArrayList<RadioChannel>();
  private ArrayList<GroupItem> countries = new ArrayList<GroupItem>();
  private ArrayList<GroupItem> genres = new ArrayList<GroupItem>();

  /**
   * -1 means no country filter. Any other value is a country id, not an index.
   */
  private int currentCountryId = -1;
  private boolean showPayed = false;
  private boolean showOnlyFavorte = false;
  private String searchText = "";

  /**
   * Never reset, so channels get new, higher ids on each parse. Ids are not written by buildXml,
   * which means they only identify a channel within the current run.
   */
  private int lastInternalId = 0;
  
  // singleton for data and work with radiostations list
  private RadioList() {
    load();
  }
  
  public synchronized static RadioList getInstance() {
    if (instance == null) {
      instance = new RadioList();
    }
    return instance;
  }
  
  /**
   * If the file is missing or parsing throws, list keeps its previous contents, which are empty on
   * first construction.
   */
  public synchronized void load() {
    if (FileUtils.checkFile(Dependence.RADIO_LIST_FILE)) {
      try {
        list = parseList(FileUtils.readFile(Dependence.RADIO_LIST_FILE));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      System.out.println("list not found");
    }
  }
  
  public synchronized boolean isClear() {
    return list.size() == 0;
  }
  
  /**
   * A channel is kept only if it passes all four tests. An empty search text matches every title;
   * otherwise the test is a case-insensitive substring check, e.g. "rock" matches "Classic Rock
   * FM".
   */
  private synchronized void updateFilteredList() {
    filteredList.clear();
    for (RadioChannel item: list) {
      if (
        (!showOnlyFavorte || item.favorite) &&
        (currentCountryId == -1 || item.countryId == currentCountryId) &&
        (showPayed || !item.pay) &&
        (searchText.equalsIgnoreCase("") || item.title.toLowerCase().contains(searchText.toLowerCase()))
      ) {
        filteredList.add(item);
      }
    }
  }
  
  /**
   * Takes a position in countries, the same order fillCountriesArray produces, and converts it to
   * that country's id; e.g. with countries [id 7, id 12], index 1 sets 12. The call is ignored
   * while no countries are loaded.
   */
  public synchronized void setCurrentCountryId(int countryIndex) {
    if (countries.size() != 0) {
      currentCountryId = countryIndex != -1 ? countries.get(countryIndex).id : -1;
      updateFilteredList();
    }
  }
  
  public synchronized void setShowPayed(boolean value) {
    showPayed = value;
    updateFilteredList();
  }
  
  public synchronized void showFavorite(boolean value) {
    showOnlyFavorte = value;
    updateFilteredList();
  }
  
  public synchronized void setSearchText(String value) {
    searchText = value;
    updateFilteredList();
  }
  
  /**
   * Builds the channel list in a new local list but fills the shared countries and genres fields
   * directly. Each start listener appends a new object, and the end listeners for the child tags
   * write into ListUtils.getLast of that list, so a child tag only lands in the item opened just
   * before it.
   */
  private synchronized ArrayList<RadioChannel> parseList(String data) {
    final ArrayList<RadioChannel> radioList = new ArrayList<RadioChannel>();

    RootElement root = new RootElement("pcradio");
    root.getChild("countries").getChild("country").setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        countries.add(new GroupItem());
      }
    });
    root.getChild("countries").getChild("country").getChild("id").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        // Integer.valueOf throws on non-numeric text. The exception leaves Xml.parse and reaches
        // the catch below, which restores the old groups.
        ListUtils.getLast(countries).id = Integer.valueOf(body.trim());
      }
    });
    root.getChild("countries").getChild("country").getChild("name").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(countries).name = body.trim();
      }
    });

    root.getChild("genres").getChild("genre").setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        genres.add(new GroupItem());
      }
    });
    root.getChild("genres").getChild("genre").getChild("id").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(genres).id = Integer.valueOf(body.trim());
      }
    });
    root.getChild("genres").getChild("genre").getChild("name").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(genres).name = body.trim();
      }
    });
    
    Element channels = root.getChild("channels");
    channels.getChild("channel").setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        radioList.add(new RadioChannel(lastInternalId++));
      }
    });

    channels.getChild("channel").getChild("title").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).title = body.trim();
      }
    });
       
    channels.getChild("channel").getChild("desc").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).desc = body.trim();
      }
    });

    channels.getChild("channel").getChild("img").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).imageUrl = body.trim();
      }
    });

    channels.getChild("channel").getChild("url_hi").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).hiStreamUrl = body.trim();
      }
    });  

    channels.getChild("channel").getChild("url_low").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).lowStreamUrl = body.trim();
      }
    });  

    channels.getChild("channel").getChild("url_med").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).streamUrl = body.trim();
      }
    });
    
    channels.getChild("channel").getChild("country").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).countryId = Integer.valueOf(body.trim());
      }
    });
    
    channels.getChild("channel").getChild("genre_id").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).genreId = Integer.valueOf(body.trim());
      }
    });
    
    channels.getChild("channel").getChild("featured").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        // Boolean.valueOf yields true only for "true" in any case; any other text, such as "1",
        // gives false.
        ListUtils.getLast(radioList).featured = Boolean.valueOf(body.trim());
      }
    });
    
    channels.getChild("channel").getChild("info").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).info = body.trim();
      }
    });
    
    channels.getChild("channel").getChild("pay").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).pay = Boolean.valueOf(body.trim());
      }
    });
    
    channels.getChild("channel").getChild("favorite").setEndTextElementListener(new EndTextElementListener(){
      public void end(String body) {
        ListUtils.getLast(radioList).favorite = Boolean.valueOf(body.trim());
      }
    });
    
    // On a parse error the groups read so far are replaced by the earlier ones and the error is
    // thrown, so that a partial list never replaces the loaded one.
    ArrayList<GroupItem> oldCountries = new ArrayList<GroupItem>(countries);
    ArrayList<GroupItem> oldGenres = new ArrayList<GroupItem>(genres);
    try {
      radioList.clear();
      countries.clear();
      genres.clear();
      // Added after the clear and before parsing, so the featured genre is always at index 0 of
      // genres.
      addFeaturedGenre();
      Xml.parse(data, root.getContentHandler());
    } catch (Exception e) {
      e.printStackTrace();
      countries.clear();
      countries.addAll(oldCountries);
      genres.clear();
      genres.addAll(oldGenres);
      throw new RuntimeException(e);
    }
    return radioList;
  }

  private void addFeaturedGenre() {
    genres.add(new GroupItem(FEATURED_GROUP_ID, MyApp.getContext().getString(R.string.featured)));
  }
  
  /**
   * Writes whatever buildXml returns; failures are only printed.
   */
  public void save() {
    System.out.println("save list");
    try {
      FileUtils.writeFile(buildXml(), Dependence.RADIO_LIST_FILE);
      System.out.println("save complete");
    } catch (Exception e) {
      e.printStackTrace();
    }   
  }

  private void download(String listUrl, final UpdateCompleteListener completeListener) {
    String appLang = "lang=" + Locale.getDefault().getLanguage().toLowerCase();
    FileDownloader.download(listUrl, appLang, Dependence.RADIO_LIST_NEW_FILE, new RequestCompleteListener() {
      public void onRequestComplete(String data, DownloadResult result) {
        if (result == DownloadResult.OK) {
          try {
            ArrayList<RadioChannel> newList = parseList(FileUtils.readFile(Dependence.RADIO_LIST_NEW_FILE));
            update(newList);
            completeListener.onUpdateComplete(true);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  /**
   * The result is whatever FileDownloader.download returns. The listener receives true after
   * unpacking, parsing and update all succeed, and false on a non-OK download result or any
   * exception along the way.
   */
  public boolean downloadZip(String listUrl, final UpdateCompleteListener completeListener) {
    // Sent as a query value such as "lang=en", taken from the device locale.
    String appLang = "lang=" + Locale.getDefault().getLanguage().toLowerCase();
    return FileDownloader.download(listUrl, appLang, Dependence.RADIO_LIST_ZIP_FILE, new RequestCompleteListener() {
      public void onRequestComplete(String data, DownloadResult result) {            
        if (result == DownloadResult.OK) {
          try {
            FileUtils.unpackZipFiles(Dependence.RADIO_LIST_ZIP_FILE, Dependence.FILES_BASE_DIR, "ZIP_PASSWORD");
            ArrayList<RadioChannel> newList = parseList(FileUtils.readFile(Dependence.RADIO_LIST_NEW_FILE));
            update(newList);
            completeListener.onUpdateComplete(true);
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } 
        completeListener.onUpdateComplete(false);
      }
    });
  }

  /**
   * Favorites are copied from old channels to new ones matched by title, ignoring case; e.g. a
   * favorite "Jazz FM" marks "JAZZ FM" in the new list. Old channels with no match simply drop
   * out. The new list is then saved and the filtered list rebuilt.
   */
  public synchronized void update(ArrayList<RadioChannel> newList) {
    for (RadioChannel item : list) {
      RadioChannel nItem = findByTitle(item.title, newList);
      if (nItem != null) {
        nItem.favorite = item.favorite;
      }
    }
    list = newList;
    save();
    updateFilteredList();
  }

  /**
   * Returns the first match, so among duplicate titles only the earliest is found. Returns null
   * when nothing matches.
   */
  public synchronized RadioChannel findByTitle(String title, ArrayList<RadioChannel> channelList) {
    for (RadioChannel item: channelList) {
      if (item.title.equalsIgnoreCase(title)) {
        return item;
      }
    }
    return null; 
  }
  
  /**
   * Emits the same tag names parseList reads, so a saved file loads back to the same content apart
   * from the internal ids. Returns an empty string if serialization throws.
   */
  private synchronized String buildXml() {   
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    if (list.size() ==  0) {
      System.out.println("list size is 0 !!!");
    } else {
      System.out.println("buildXml");
    } 
    try {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);  
      serializer.startTag("", "pcradio");
      
      serializer.startTag("", "countries");
      for (GroupItem item: countries) {
        serializer.startTag("", "country");
        writeTagValue(serializer, "id",   String.valueOf(item.id));
        writeTagValue(serializer, "name", item.name);
        serializer.endTag("", "country");
      }
      serializer.endTag("", "countries");
      
      serializer.startTag("", "genres");
      for (GroupItem item: genres) {
        // Skips the synthetic featured genre because parseList adds it again on load.
        if (item.id != FEATURED_GROUP_ID) {
          serializer.startTag("", "genre");
          writeTagValue(serializer, "id", String.valueOf(item.id));
          writeTagValue(serializer, "name", item.name);
          serializer.endTag("", "genre");
        }
      }
      serializer.endTag("", "genres");
      
      serializer.startTag("", "channels");
      for (RadioChannel item: list) {
        serializer.startTag("", "channel");
        writeTagValue(serializer, "title",    item.title);
        writeTagValue(serializer, "desc",     item.desc);
        writeTagValue(serializer, "img",      item.imageUrl);
        writeTagValue(serializer, "country",  String.valueOf(item.countryId));
        writeTagValue(serializer, "genre_id",    String.valueOf(item.genreId));
        writeTagValue(serializer, "favorite", String.valueOf(item.favorite));
        writeTagValue(serializer, "featured", String.valueOf(item.featured));
        // These optional fields are written as empty text when null, giving an empty tag instead
        // of a serializer error.
        writeTagValue(serializer, "info",     item.info == null     ? "" : item.info);   
        writeTagValue(serializer, "pay",      String.valueOf(item.pay));
        writeTagValue(serializer, "url_hi",   item.hiStreamUrl  == null  ? "" : item.hiStreamUrl);
        writeTagValue(serializer, "url_low",  item.lowStreamUrl == null  ? "" :  item.lowStreamUrl);
        writeTagValue(serializer, "url_med",  item.streamUrl    == null  ? "" :  item.streamUrl);
        serializer.endTag("", "channel");
      } 
      serializer.endTag("", "channels");
      serializer.endTag("", "pcradio");
      serializer.endDocument(); 
      return writer.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
  
  private void writeTagValue(XmlSerializer serializer, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag("", tag);
    serializer.text(value);
    serializer.endTag("", tag);
  }
  
  /**
   * Channels of one genre that pass the same four tests as updateFilteredList. The featured id is
   * handled separately only while favorites-only is off: it then returns every featured channel
   * without any filter. With favorites-only on, it is matched against genreId like any other id.
   */
  public synchronized ArrayList<RadioChannel> getByGenre(int genreId) {    
    ArrayList<RadioChannel> genreList = new ArrayList<RadioChannel>();
    if (genreId != FEATURED_GROUP_ID || showOnlyFavorte) {
      for (RadioChannel item: list) {
        if (item.genreId == genreId) {          
          if (
            (!showOnlyFavorte || item.favorite) &&
            (currentCountryId == -1 || item.countryId == currentCountryId) &&
            (showPayed || !item.pay) &&
            (searchText.equalsIgnoreCase("") || item.title.toLowerCase().contains(searchText.toLowerCase()))
          ) {
            genreList.add(item);
          }
        }
      }
    } else {
      genreList = getFeatured();
    }
    return genreList;
  }
  
  private synchronized ArrayList<RadioChannel> getFeatured() {
    ArrayList<RadioChannel> featuredList = new ArrayList<RadioChannel>();  
    for (RadioChannel item: list) {
      if (item.featured) {
        featuredList.add(item);
      }
    }
    return featuredList;
  } 

  /**
   * Returns a position in the visible list from getGenres, not in the full genres list, and 0 when
   * no visible genre matches. For example, if visible genres are [featured, 5, 9] and the
   * station's genreId is 9, the result is 2.
   */
  public synchronized int getGengeIndexById(int stationId) {
    RadioChannel station  = getChannel(stationId);
    ArrayList<GroupItem> genres = getGenres();
    for(int i = 0; i < genres.size(); i++) {
      if (station.genreId == genres.get(i).id) {
        return i;
      }
    }
    return 0;
  }
  
  /**
   * A genre is listed only if getByGenre finds at least one channel for it under the current
   * filters. This runs one scan of list per genre.
   */
  public synchronized ArrayList<GroupItem> getGenres() {
    ArrayList<GroupItem> visibleGenres = new ArrayList<GroupItem>();
    for (GroupItem g: genres) {
      ArrayList<RadioChannel> rList = getByGenre(g.id);
      if (rList.size() > 0) {
        visibleGenres.add(g);
      }
    }
    
    return visibleGenres;
  }
  
  /**
   * Returns the field itself, which updateFilteredList clears and refills in place, so a held
   * reference reflects later filter changes.
   */
  public ArrayList<RadioChannel> getList() {
    return filteredList;
  }
  
  /**
   * Falls back to the first channel when the id is not found, and to null only when list is empty.
   */
  public synchronized RadioChannel getChannel(int id) {
    for (RadioChannel item: list) {
      if (item.id == id) {
        return item;
      }
    }
    return (list.size() > 0 ? list.get(0) : null);
  }
  
  /**
   * Wraps around: with three filtered channels, the one at index 2 is followed by index 0. Returns
   * null if the id is not in the filtered list.
   */
  public synchronized RadioChannel getNextChannel(int id) {
    for (int i = 0; i < filteredList.size(); i++) {
      if (filteredList.get(i).id == id) {
        return (i < filteredList.size() - 1 ? filteredList.get(i + 1) : filteredList.get(0));
      }
    }
    return null;
  }
  
  /**
   * Wraps the other way: index 0 is preceded by the last entry.
   */
  public synchronized RadioChannel getPrevChannel(int id) {
    for (int i = 0; i < filteredList.size(); i++) {
      if (filteredList.get(i).id == id) {
        return (i > 0 ? filteredList.get(i - 1) : filteredList.get(filteredList.size() - 1));
      }
    }
    return null;
  }
  
  /**
   * Appends to the given list without clearing it, so position i matches the index
   * setCurrentCountryId expects only if the list starts empty.
   */
  public synchronized void fillCountriesArray(ArrayList<CharSequence> countriesList) {
    for (int i = 0; i < countries.size(); i++) {
      countriesList.add(countries.get(i).name);
    }
  }

}
