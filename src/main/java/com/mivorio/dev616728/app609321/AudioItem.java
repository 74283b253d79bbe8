/*
 * Parcelable record of one playlist track: URI, title, description, optional artist, album and
 * year, and a TrackType that decides how the track is fetched and shown. areSame and isSameItem
 * compare type, URI, title and description, but not the tag fields. The Parcel order in
 * writeToParcel must match CREATOR.
 */
package com.mivorio.dev616728.app609321;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, URL, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Case-insensitive: "stream" maps to STREAM, while an unknown name throws
			// IllegalArgumentException and a null name throws NullPointerException.
			return valueOf(name.toUpperCase(Locale.US));
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow writeToParcel's order:
			// uri, title, description, type, then artist, album and year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem emptyItem() {
		// A URL-type item with empty strings and no tags.
		return new AudioItem("", "", "", TrackType.URL);
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		// Two nulls count as the same; a null against a non-null does not, in either order.
		return first == null ? second == null : first.isSameItem(second);
	}

	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals treats two null strings as equal.
		return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		// Only URL tracks are downloadable; streams, podcasts and assets are not.
		return trackType == TrackType.URL;
	}

	public boolean hasShareableUrl() {
		// Every type except ASSET counts as having a URL to share.
		return !isAsset();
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
		// trackType must be non-null or name() throws.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
