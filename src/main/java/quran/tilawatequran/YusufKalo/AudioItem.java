/*
 * Carries one track between the playlist, the player service and the cache: its uri, display
 * fields and Source. The uri alone decides whether a track is remote, downloadable or a local
 * file, while source decides asset and live stream. AudioService checks these in that order to
 * choose a data source. Instances travel between components as Parcelables, for example inside the
 * player's state broadcasts.
 */
package quran.tilawatequran.YusufKalo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. A bundled asset's uri is its file name relative to the playlist
 * folder; the other tracks have a URL.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the names follow the track types of the resource arrays. */
	public enum Source {
		/**
		 * fromType matches these names, and writeToParcel writes them, so renaming a constant
		 * changes both the recognised type strings and the parcel contents.
		 */
		ASSET, REMOTE, LIVE_STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The source for a track type ("asset", "remote", "live_stream", "podcast"); an unknown type goes by the uri. */
		static Source fromType(String type, String uri) {
			if (type != null) {
				for (Source source : values()) {
					// Matching ignores case and surrounding spaces, so " Live_Stream " gives
					// LIVE_STREAM.
					if (source.name().equalsIgnoreCase(type.trim())) {
						return source;
					}
				}
			}
			return isHttp(uri) ? REMOTE : ASSET;
		}
	}

	/**
	 * AudioService compares against this instance by identity to recognise the no-track state, so
	 * empty() must hand out this one object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** The publication date as the feed gives it. */
	public String pubDate;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The one shared item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	/** Same uri and title. */
	public boolean isSameAs(AudioItem other) {
		// Description, artist and the other fields are ignored; a null uri or title matches only
		// null.
		return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
	}

	/** A remote file or podcast episode that can be stored in the cache; never a live stream. */
	public boolean isDownloadable() {
		// Remoteness comes from the uri alone, so any source other than LIVE_STREAM with an http
		// or https uri counts.
		return !isStream() && isRemote();
	}

	public boolean isRemote() {
		return isHttp(uri);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	public boolean isStream() {
		return source != null && source.isLiveStream();
	}

	static boolean isHttp(String uri) {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(pubDate);
		out.writeInt(duration);
		// Written as a name and read back with valueOf, so the field order here must match
		// createFromParcel exactly.
		out.writeString(source == null ? null : source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three strings are read in constructor argument order, which is also the
			// write order: uri, title, description.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			String source = in.readString();
			// valueOf throws for a name that no constant has; only names written by writeToParcel
			// are expected here.
			item.source = (source == null) ? null : Source.valueOf(source);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
