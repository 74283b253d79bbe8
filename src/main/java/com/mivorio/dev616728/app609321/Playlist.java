/*
 * Keeps an ordered list of AudioItems with its metadata, a current index and, in shuffle mode, a
 * permutation of indices that navigation walks instead of list order. advance and moveToPrevious
 * go through step, which picks the next index from playOrder under the repeat and wrap rules.
 * PlaylistExpander builds a Playlist from parallel string arrays, fetching each podcast entry's
 * RSS feed to add its episodes, and another thread can cancel it through its state.
 * PlaylistStorage writes a Playlist as JSON to an app-private file and reads one back, tracking
 * progress with the same StorageState values.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum PlaylistAddMode {
		MANUAL, AUTOMATIC
	}

	public String playlistId;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String ownerClassName;
	public String assetFolder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Holds item indices in play order for SHUFFLE. It is rebuilt whenever its length differs from
	 * the item count, and save doesn't write it.
	 */
	private List<Integer> shuffleOrder = new ArrayList<Integer>();
	/**
	 * -1 means there is no current item. build sets 0 for a non-empty list, and setCurrentIndex
	 * does no bounds check.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// True when any entry up to the shorter of the two arrays is a PODCAST. The files array
		// only bounds the loop.
		for (int i = 0; i < trackTypes.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(trackTypes[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Equality here is AudioItem.isSameItem, and the first match wins.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares both the items and the shuffle permutation, so the same tracks in a different
		// shuffle don't count as the same order.
		return other != null && items.equals(other.items) && shuffleOrder.equals(other.shuffleOrder);
	}

	public void shuffle() {
		// Builds a fresh permutation of 0..size-1. The order of the items list itself is
		// untouched.
		shuffleOrder = sequence();
		Collections.shuffle(shuffleOrder);
	}

	public boolean advance(PlaylistAddMode mode) {
		// An automatic advance under ONE_TRACK keeps the current item, so the same track plays
		// again.
		if (mode == PlaylistAddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Wraps when the user asked or when any repeat is on. With three items in sequence,
		// current 2, AUTOMATIC and OFF, step returns -1, so advance returns false and the index
		// stays 2. Under ALL_TRACKS, step returns 0.
		return moveTo(step(1, mode == PlaylistAddMode.MANUAL || repeatMode != RepeatMode.OFF));
	}

	public boolean moveToPrevious() {
		// Always wraps, so from index 0 of three items it moves to 2.
		return moveTo(step(-1, true));
	}

	private boolean moveTo(int index) {
		// -1 from step means no move, and the current index is kept.
		if (index == -1) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	private int step(int delta, boolean wrap) {
		List<Integer> order = playOrder();
		int count = order.size();
		// This is where the current item sits in play order, which in shuffle mode differs from
		// its list index.
		int position = order.indexOf(currentIndex);
		if (position == -1) {
			// With no current item, a forward step lands on the first entry and a backward step on
			// the last.
			position = delta > 0 ? -1 : count;
		}
		position += delta;
		if (position < 0 || position >= count) {
			// An empty list returns -1 even when wrapping, which also keeps the modulo below from
			// dividing by zero.
			if (!wrap || count == 0) {
				return -1;
			}
			// Adding count first keeps the result non-negative: -1 with count 3 becomes 2.
			position = (position + count) % count;
		}
		// Returns the item index stored at that position, not the position itself.
		return order.get(position);
	}

	private List<Integer> playOrder() {
		if (playlistOrder != PlaylistOrder.SHUFFLE) {
			return sequence();
		}
		// Only a change in length triggers a reshuffle. Items replaced at equal length keep the
		// old permutation.
		if (shuffleOrder.size() != items.size()) {
			shuffle();
		}
		return shuffleOrder;
	}

	private List<Integer> sequence() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	public static class PlaylistExpander {
		/**
		 * Takes the first run of four digits in an episode's pubDate text as its year.
		 */
		private static final Pattern YEAR = Pattern.compile("\\d{4}");

		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile, so a cancel() from another thread is seen by the loops in expand and addFeed,
		 * which stop once the state leaves RUNNING.
		 */
		private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a pending expander starts. After cancel, failure or finish, the loop below
			// doesn't run and nothing is added.
			if (state == PlaylistStorage.StorageState.PENDING) {
				state = PlaylistStorage.StorageState.RUNNING;
			}
			// The other arrays are read at the same index, so each must be at least as long as
			// files.
			for (int i = 0; i < files.length && isRunning(); i++) {
				AudioItem.TrackType trackType = AudioItem.TrackType.fromName(trackTypes[i]);
				// Each non-podcast entry becomes one item with its resource title and description.
				if (trackType != AudioItem.TrackType.PODCAST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
					continue;
				}
				try {
					addFeed(files[i]);
				} catch (IOException e) {
					e.printStackTrace();
					// One failed feed marks the whole expansion failed, which ends the loop and
					// makes build return null.
					state = PlaylistStorage.StorageState.FAILED;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					state = PlaylistStorage.StorageState.FAILED;
				}
			}
			if (isRunning()) {
				// Becomes FINISHED only if nothing cancelled or failed it in the meantime.
				state = PlaylistStorage.StorageState.FINISHED;
			}
			return this;
		}

		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the stream.
				parser.setInput(connection.getInputStream(), null);
				String album = null;
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning();
						event = parser.next()) {
					String name = parser.getName();
					// An episode is kept only if it had an enclosure URL, and it takes the channel
					// title as its album.
					if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (episode.uri != null) {
							episode.album = album;
							items.add(episode);
						}
						episode = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(name)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
					} else if (episode == null) {
						// Outside any item, the first title seen belongs to the channel and
						// becomes the album.
						if ("title".equals(name) && album == null) {
							// nextText moves the parser to the closing tag, so the loop's next
							// call continues after this element.
							album = parser.nextText();
						}
					} else if ("enclosure".equals(name)) {
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ("title".equals(name)) {
						episode.title = parser.nextText();
					} else if ("description".equals(name)) {
						episode.description = parser.nextText();
					} else if ("author".equals(name) || "itunes:author".equals(name)) {
						episode.artist = parser.nextText();
					} else if ("pubDate".equals(name)) {
						Matcher year = YEAR.matcher(parser.nextText());
						episode.year = year.find() ? year.group() : null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public Playlist build() {
			// Only failure yields null. A cancelled expander still builds a playlist from the
			// items added so far.
			if (state == PlaylistStorage.StorageState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.playlistOrder = playlistOrder;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// The list starts on its first item, or on none when it is empty. The expander doesn't
			// set assetFolder, so it stays null.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public void cancel() {
			state = PlaylistStorage.StorageState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStorage.StorageState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStorage.StorageState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStorage.StorageState.RUNNING;
		}
	}

	public static class PlaylistStorage {

		public enum StorageState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile, so other threads see each change. load ends as FINISHED only if the state is
		 * still RUNNING at that point.
		 */
		public volatile StorageState state = StorageState.PENDING;
		/**
		 * Set by load from the file's last-modified time, in epoch milliseconds.
		 */
		public long timestampMillis;
		/**
		 * Only save reads it, so it must come from the Playlist constructor.
		 */
		private Playlist playlist;
		/**
		 * Filled by load, so toPlaylist needs a successful load first.
		 */
		private JSONObject data;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		public boolean isPending() {
			return state == StorageState.PENDING;
		}

		public boolean isRunning() {
			return state == StorageState.RUNNING;
		}

		public void load(Context context, String filename) throws IOException {
			state = StorageState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
						out.write(buffer, 0, count);
					}
					data = new JSONObject(out.toString("UTF-8"));
				} finally {
					in.close();
				}
				timestampMillis = context.getFileStreamPath(filename).lastModified();
			} catch (JSONException e) {
				state = StorageState.FAILED;
				// JSON errors are wrapped so callers catch a single exception type. Either kind of
				// failure marks the state FAILED before the exception is thrown on.
				throw new IOException(e);
			} catch (IOException e) {
				state = StorageState.FAILED;
				throw e;
			}
			if (isRunning()) {
				state = StorageState.FINISHED;
			}
		}

		public Playlist toPlaylist(Context context) {
			Playlist loaded = new Playlist();
			// optString with a null fallback turns missing keys back into null. save leaves null
			// fields out, because org.json's put with a null value removes the key.
			loaded.playlistId = data.optString("playlistId", null);
			loaded.title = data.optString("title", null);
			loaded.description = data.optString("description", null);
			loaded.author = data.optString("author", null);
			loaded.imageUrl = data.optString("imageUrl", null);
			loaded.link = data.optString("link", null);
			loaded.ownerClassName = data.optString("ownerClassName", null);
			loaded.assetFolder = data.optString("assetFolder", null);
			// These enum names must be present and valid, as save writes them. valueOf throws on
			// anything else, including the empty string optString returns for a missing key.
			loaded.source = PlaylistSource.valueOf(data.optString("source"));
			loaded.playlistOrder = PlaylistOrder.valueOf(data.optString("playlistOrder"));
			loaded.repeatMode = RepeatMode.valueOf(data.optString("repeatMode"));
			// The shuffle order isn't stored, so once items are loaded, a shuffled playlist gets a
			// fresh permutation on its first step.
			loaded.currentIndex = data.optInt("currentIndex", -1);
			JSONArray items = data.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject json = items.optJSONObject(i);
				AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
						json.optString("description", null), AudioItem.TrackType.valueOf(json.optString("trackType")));
				item.artist = json.optString("artist", null);
				item.album = json.optString("album", null);
				item.year = json.optString("year", null);
				loaded.items.add(item);
			}
			return loaded;
		}

		public void save(Context context, String filename) throws IOException {
			state = StorageState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("playlistId", playlist.playlistId);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("assetFolder", playlist.assetFolder);
				json.put("source", playlist.source.name());
				json.put("playlistOrder", playlist.playlistOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", items);
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException(e);
			}
			state = StorageState.FINISHED;
		}
	}
}
