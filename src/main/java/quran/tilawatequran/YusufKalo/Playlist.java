/*
 * Holds one screen's track list together with its play position, its repeat and shuffle modes and
 * its descriptive details. next and previous move currentIndex either through items directly or
 * through shuffleOrder, a permutation of item indexes that is rebuilt whenever its size no longer
 * matches the list. PlaylistExpander turns parallel resource arrays into a Playlist, downloading
 * and parsing RSS feeds for podcast entries; build must come after addTracks, because it copies
 * the tracks collected so far. PlaylistLoader writes a Playlist to a JSON file in the app's files
 * folder and reads it back, restoring the shuffle order and a validated current index.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The tracks of a screen, with the current track, the repeat and shuffle modes and the details
 * of the list. PlaylistExpander builds one from the resource arrays; PlaylistLoader keeps it in
 * a JSON file.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the track changes: the user asked, or the playing track ended. */
	public enum ChangeReason { MANUAL, AUTOMATIC }

	public enum PlaylistType { AUTOMATIC, MANUAL }

	public String playlistId;
	public String title;
	public String description;
	/** Bundled tracks are the assets under this folder. */
	public String folder;
	public String author;
	public String imageUri;
	public String language;
	public String sourceKey;
	public String extraInfo;
	/** The screen that shows the items. */
	public String activityClassName;
	/** The id of the screen that made the list; screens whose class name contains it may adopt the list. */
	public String ownerTag = "";
	public ArrayList<AudioItem> items = new ArrayList<>();
	/** With SHUFFLE, the order of play: every index once. */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistLoader writes neither state field, so a loaded list starts Stopped in both.
	 */
	public AudioService.State playbackState = AudioService.State.Stopped;
	public AudioService.State state = AudioService.State.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex never stores any other value outside 0..size-1.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	/** The current track's index, -1 when none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current track. */
	public void setCurrentIndex(int i) {
		currentIndex = isValidIndex(i) ? i : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		// The explicit -1 check keeps isCurrentIndex(-1) false even when no track is current.
		return i != -1 && i == currentIndex;
	}

	/** The index of the first track that is the same as item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(int i) {
		return isValidIndex(i) ? items.get(i).uri : null;
	}

	/** Whether p is the same list, maybe with other content: the same id, or no ids and the same tracks. */
	public boolean isSameAs(Playlist p) {
		if (p == null) {
			return false;
		}
		if (p == this) {
			return true;
		}
		// An id decides on its own: two lists with id "a" match whatever their tracks. A list
		// without an id matches only another list without one whose uris agree in order.
		return (playlistId != null) ? playlistId.equals(p.playlistId) : (p.playlistId == null && sameUris(p));
	}

	private boolean sameUris(Playlist p) {
		if (p.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!Objects.equals(items.get(i).uri, p.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	/** Same id, title and track uris. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) o;
		return Objects.equals(playlistId, p.playlistId) && Objects.equals(title, p.title) && sameUris(p);
	}

	@Override
	public int hashCode() {
		// Mixes the id, the title and each uri in order, the same fields that equals compares, so
		// equal playlists give equal hashes.
		int hash = (playlistId == null ? 0 : playlistId.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
		for (AudioItem item : items) {
			hash = hash * 31 + (item.uri == null ? 0 : item.uri.hashCode());
		}
		return hash;
	}

	/**
	 * Move to the next track, in shuffle order with SHUFFLE. With ONE_TRACK a change that is not
	 * MANUAL stays on the current track; after the last track ALL_TRACKS wraps and OFF stops.
	 *
	 * @return whether there is a track to play: false at the end with OFF, or for an empty list
	 */
	public boolean next(ChangeReason reason) {
		// An automatic change under ONE_TRACK replays the current track without moving; with no
		// valid current track it falls through to step.
		if (reason != ChangeReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/** Move to the previous track; wraps to the last one unless repeat is OFF. */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// A shuffle order of the wrong size, for example after tracks were added or when a loaded
		// file had none, is rebuilt before it is used.
		if (shuffled && shuffleOrder.size() != n) {
			shuffle();
		}
		// pos is a place in the order of play: a position in shuffleOrder with SHUFFLE, otherwise
		// the item index itself; it is -1 when there is no current track.
		int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
		if (pos < 0) {
			// With no current track, moving forward starts at the first place and moving back
			// starts at the last.
			pos = (delta > 0) ? 0 : n - 1;
		} else {
			pos += delta;
			if (pos < 0 || pos >= n) {
				if (repeatMode == RepeatMode.OFF) {
					return false;
				}
				// Wraps around. With 3 tracks, stepping forward from place 2 gives 3, and (3+3)%3
				// = 0; stepping back from place 0 gives -1, and (-1+3)%3 = 2.
				pos = (pos + n) % n;
			}
		}
		// With SHUFFLE, the place is turned back into an item index through shuffleOrder.
		currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
		return true;
	}

	/** A new random order of play holding every index once. */
	public void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** Whether the track lists need expanding: any entry is a podcast feed. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only pairs present in both arrays are checked, so extra entries in the longer array are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i], files[i]) == AudioItem.Source.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the track arrays: a "podcast" entry is fetched as an RSS feed whose
	 * episodes become tracks, every other entry is one track of its type.
	 */
	public static class PlaylistExpander {

		public String folder;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public String activityClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source;
		public String title;
		public String playlistId;
		public String extraInfo;
		public String author;
		public String imageUri;
		public String description;
		public String language;

		private final ArrayList<AudioItem> tracks = new ArrayList<>();
		/**
		 * The flags are volatile so that a cancel from another thread is seen by the running loop,
		 * and so that the getters see addTracks's progress.
		 */
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;
		/**
		 * Set by any feed that fails; it makes build return null even though other tracks were
		 * collected.
		 */
		private volatile boolean failed;

		/** The list of a screen: its id is the class name of context. */
		public PlaylistExpander(Context context) {
			// build also copies this id into ownerTag.
			this.playlistId = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds the tracks of each entry, in order; a missing title or description is "". */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				// Cancellation is checked before each entry, so a cancel takes effect after the
				// entry being read.
				for (int i = 0; files != null && i < files.length && !cancelled; i++) {
					String file = files[i];
					AudioItem.Source source = AudioItem.Source.fromType(at(types, i), file);
					if (source == AudioItem.Source.PODCAST) {
						try {
							readFeed(file);
						} catch (IOException | XmlPullParserException e) {
							e.printStackTrace();
							// The loop goes on with the next entry after a failed feed; only build
							// reports the failure.
							failed = true;
						}
					} else {
						tracks.add(new AudioItem(file, at(titles, i), at(descriptions, i), source));
					}
				}
			} finally {
				running = false;
				// done stays true after the run, even if it threw, so isPending is false from then
				// on.
				done = true;
			}
			return this;
		}

		private static String at(String[] values, int i) {
			// Missing arrays, short arrays and null entries all give "", so these arrays need not
			// be as long as files.
			return (values != null && i < values.length && values[i] != null) ? values[i] : "";
		}

		/** The playlist, or null when a feed could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist p = new Playlist();
			p.playlistId = playlistId;
			p.title = title;
			p.description = description;
			p.folder = folder;
			p.author = author;
			p.imageUri = imageUri;
			p.language = language;
			p.sourceKey = source;
			p.extraInfo = extraInfo;
			p.activityClassName = activityClassName;
			// ownerTag falls back to "" so that a list without an id still has a non-null tag.
			p.ownerTag = (playlistId != null) ? playlistId : "";
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			// The copy keeps later addTracks calls from changing a built list. shuffle then makes
			// shuffleOrder match the list's size, and the current index stays -1.
			p.items = new ArrayList<>(tracks);
			p.shuffle();
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				int code = connection.getResponseCode();
				// Only 2xx answers are read: 200 passes because 200/100 is 2, while 404 gives 4
				// and throws.
				if (code / 100 != 2) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				try (InputStream in = connection.getInputStream()) {
					parseFeed(in);
				}
			} finally {
				connection.disconnect();
			}
		}

		/** Reads an RSS 2.0 feed: each item with an enclosure is a track; the channel fills the details. */
		private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// Names keep their prefix, such as "itunes:duration".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			ArrayList<AudioItem> episodes = new ArrayList<>();
			// episode is non-null only between an item's start and end tags, so tags inside an
			// item fill the episode rather than the channel.
			AudioItem episode = null;
			// inImage marks the channel's <image> block; its url gives the image, and its other
			// children, such as its title, are ignored.
			boolean inImage = false;
			String channelTitle = null, channelAuthor = null, editor = null, itunesImage = null, imageUrl = null;
			String channelDescription = null, channelLanguage = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (cancelled) {
					return;
				}
				String name = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name) && episode != null) {
						// An item without an enclosure url is dropped, since there would be
						// nothing to play.
						if (episode.uri != null && episode.uri.length() > 0) {
							episodes.add(episode);
						}
						episode = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(name)) {
					episode = new AudioItem(null, "", "", AudioItem.Source.PODCAST);
				} else if (episode != null) {
					if ("title".equals(name)) {
						episode.title = text(parser);
					} else if ("description".equals(name)) {
						episode.description = text(parser);
					} else if ("pubDate".equals(name)) {
						episode.pubDate = text(parser);
					} else if ("itunes:duration".equals(name)) {
						episode.duration = parseDuration(text(parser));
					} else if ("itunes:author".equals(name)) {
						episode.artist = text(parser);
					} else if ("enclosure".equals(name)) {
						episode.uri = parser.getAttributeValue(null, "url");
					}
				} else if (inImage) {
					if ("url".equals(name)) {
						imageUrl = text(parser);
					}
				} else if ("image".equals(name)) {
					inImage = true;
				} else if ("itunes:image".equals(name)) {
					itunesImage = parser.getAttributeValue(null, "href");
				} else if ("title".equals(name)) {
					channelTitle = text(parser);
				} else if ("description".equals(name)) {
					channelDescription = text(parser);
				} else if ("language".equals(name)) {
					channelLanguage = text(parser);
				} else if ("itunes:author".equals(name)) {
					channelAuthor = text(parser);
				} else if ("managingEditor".equals(name)) {
					editor = text(parser);
				}
			}
			// Merging prefers this feed's value and falls back to earlier ones. The author comes
			// from itunes:author, else managingEditor, else what was set before; the image comes
			// from itunes:image, else the image url, else the earlier image.
			author = first(channelAuthor, editor, author);
			imageUri = first(itunesImage, imageUrl, imageUri);
			description = first(channelDescription, description, null);
			language = first(channelLanguage, language, null);
			for (AudioItem item : episodes) {
				// Episodes without their own itunes:author take the merged channel author, and
				// every episode's album is the channel title.
				item.artist = first(item.artist, author, null);
				item.album = channelTitle;
			}
			// Episodes are added only after the whole feed has been read, so a cancel during
			// parsing returns early and adds none of them.
			tracks.addAll(episodes);
		}

		private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
			// nextText leaves the parser on the element's end tag, so the loop's next() moves past
			// it and that end tag is never handled.
			return parser.nextText().trim();
		}

		private static String first(String a, String b, String c) {
			// Empty strings count as missing: first("", "x", null) gives "x".
			return (a != null && a.length() > 0) ? a : (b != null && b.length() > 0) ? b : c;
		}

		/** Seconds of "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					// Each part multiplies the running total by 60 before adding: "1:02:03" gives
					// (1*60+2)*60+3 = 3723. Fractions are cut, so "12.5" gives 12, and "" throws
					// and gives 0.
					seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/** Saves a playlist to, and loads one from, a JSON file in the app's files folder. */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * Public and volatile, so other threads may read it, or set it (for example to CANCELLED),
		 * while a load runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long loadedAt;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file; IOException when it cannot be read */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				// The whole file is read before parsing and is decoded as UTF-8, the encoding save
				// writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				// A file without savedAt fails as unreadable, because getLong throws a
				// JSONException.
				loadedAt = json.getLong("savedAt");
				// The state moves to LOADED only if nothing changed it during the load, so a
				// CANCELLED set meanwhile stays.
				if (state == LoaderState.LOADING) {
					state = LoaderState.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist that load() read. */
		public Playlist readPlaylist(Context context) {
			// context is unused; the result is whatever the constructor or the last load set,
			// which is null for PlaylistLoader() before any load.
			return playlist;
		}

		/** Writes the playlist, with the current time as its save time. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject json = toJson(playlist);
				// savedAt is added after conversion, so it sits at the top level beside the
				// playlist's fields; it is the value load reads into loadedAt.
				json.put("savedAt", System.currentTimeMillis());
				try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, so null fields are absent from the file
			// and come back as null through optString with a null fallback.
			json.put("playlistId", p.playlistId);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("folder", p.folder);
			json.put("author", p.author);
			json.put("imageUri", p.imageUri);
			json.put("language", p.language);
			json.put("sourceKey", p.sourceKey);
			json.put("extraInfo", p.extraInfo);
			json.put("activityClassName", p.activityClassName);
			json.put("ownerTag", p.ownerTag);
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			// currentIndex and shuffleOrder are saved so that a reload resumes the same track in
			// the same order.
			json.put("currentIndex", p.currentIndex);
			json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("pubDate", item.pubDate);
				itemJson.put("duration", item.duration);
				itemJson.put("source", item.source.name());
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.playlistId = json.optString("playlistId", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.folder = json.optString("folder", null);
			p.author = json.optString("author", null);
			p.imageUri = json.optString("imageUri", null);
			p.language = json.optString("language", null);
			p.sourceKey = json.optString("sourceKey", null);
			p.extraInfo = json.optString("extraInfo", null);
			p.activityClassName = json.optString("activityClassName", null);
			p.ownerTag = json.optString("ownerTag", "");
			// Enum fields are stored by name; a name that no longer exists makes valueOf throw,
			// and the load fails.
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				JSONObject itemJson = items.getJSONObject(n);
				AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
						itemJson.optString("description", null), AudioItem.Source.valueOf(itemJson.getString("source")));
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				item.pubDate = itemJson.optString("pubDate", null);
				// A missing duration reads as 0.
				item.duration = itemJson.optInt("duration");
				p.items.add(item);
			}
			// A file without shuffleOrder leaves the order empty, and step rebuilds it the first
			// time SHUFFLE is used.
			JSONArray order = json.optJSONArray("shuffleOrder");
			for (int n = 0; order != null && n < order.length(); n++) {
				p.shuffleOrder.add(order.getInt(n));
			}
			// This is set after the items are added because setCurrentIndex checks the index
			// against them; a saved index beyond the list becomes -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}
	}
}
