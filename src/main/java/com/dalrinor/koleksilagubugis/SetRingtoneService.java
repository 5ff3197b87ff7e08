/*
 * Handles one request per intent on IntentService's worker thread. It reads the track, source
 * folder and ringtone type from extras, copies the audio into the matching public folder, inserts
 * a MediaStore row flagged for that type, and points the system default of that type at the new
 * row. Every intent ends in exactly one local broadcast: RINGTONE_SET on success, and ERROR for an
 * I/O failure or a rejected insert.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, enters it in
 * MediaStore and makes it the default sound of its RingtoneManager type. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dalrinor.koleksilagubugis.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE; copy() files any value other than TYPE_RINGTONE or
        // TYPE_NOTIFICATION under Alarms.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so every path that does not reach the default change reports failure.
        String action = ACTION_ERROR;
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file name's extension: "bell.mp3" gives "mp3" and then
            // "audio/mpeg", and an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Each flag is true only for its own type, so a type outside the three sets none of
            // them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert may return null; the default sound is then left alone and ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            // Only IOException is caught; it covers a failed copy, a malformed URL and a missing
            // asset.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the public folder of its type, under the last segment of its uri.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS);
        // The mkdirs result is not checked; if the folder is still missing, opening the output
        // throws FileNotFoundException and the request ends in ERROR.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // try-with-resources closes both streams, even when the copy fails midway.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * An asset is named as for openFd: folder "songs" and uri "a.ogg" give "songs/a.ogg", and a
     * null or empty folder is the assets root. Other tracks are a file path or a URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = item.uri;
            if (folder != null && !"".equals(folder)) {
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        } else if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
