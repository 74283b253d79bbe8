/*
 * Handles each intent on the IntentService worker thread. It reads the audio item, an optional
 * asset folder and the sound type from extras keyed by PREFIX. It opens the source as an asset, a
 * network URL or a local file, copies it into the matching public directory through the media
 * store, and sets it as the default for that type. It then broadcasts PREFIX plus RINGTONE_SET on
 * success, or PREFIX plus ERROR after an IOException, in the default category.
 */
package com.mivorio.dev616728.app609321;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track out to the shared storage and makes it the ringtone, notification or alarm sound.
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix for the extra keys and for both result broadcast actions.
	 */
	private static final String PREFIX = "com.mivorio.dev616728.app609321.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type falls back to ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Ringtone and notification get their own directories; any other type value, alarm
		// included, goes to the alarms directory.
		final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		// The copy keeps the source's last path segment as its name, e.g. bell.ogg stays bell.ogg,
		// and that name's extension picks the MIME type.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Each flag is true only for its own type, so at most one of the three is set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Stays ERROR unless every step up to setActualDefaultRingtoneUri completes.
		String result = "ERROR";
		try {
			// Assets are opened under folder when it is non-empty, e.g. folder sounds and uri
			// bell.ogg open sounds/bell.ogg; http and https URLs are streamed; anything else is
			// read as a local file path.
			final InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: URLUtil.isNetworkUrl(item.uri) ? new URL(item.uri).openStream()
					: new FileInputStream(Uri.parse(item.uri).getPath());
			final Uri uri;
			try {
				// From Android 10 on, the media store writes the shared file itself.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// copy closes the output stream; the input is closed by the finally below.
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					// Creates the public directory if it doesn't exist, before the file is written
					// into it.
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					// Before Android 10 the row points at the written file through DATA and is
					// inserted only after the copy.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
			} finally {
				// Closes the source on both branches, even when the copy or the insert throws.
				in.close();
			}
			// Reached only after the copy and the insert return, so the default points at a
			// complete file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException e) {
			// An IOException from opening, copying or closing leaves result as ERROR.
			e.printStackTrace();
		}
		// Sent after success and after a caught IOException alike, so receivers learn the outcome
		// either way.
		sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1, then closes out even when a read or write
	 * throws; in is left for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
