/*
 * Each request runs on the IntentService's worker thread, one after another. onHandleIntent reads
 * the track, asset folder and sound type from the extras, inserts a media-store entry for the
 * right shared folder, then fills it from open() and makes it the default. The result starts as
 * ERROR and becomes RINGTONE_SET only once every step has succeeded, so each intent ends in
 * exactly one broadcast.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds it to the media store in the
 * shared folder of that kind of sound, copies the track there and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager.TYPE_* value. */
    public static final String RINGTONE_TYPE = "com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.lanrenex.deen.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.lanrenex.deen.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type given, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Receivers' intent filters must list CATEGORY_DEFAULT for this broadcast to match them;
        // the type travels with both outcomes.
        Intent result = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            // The MIME type is guessed from the extension; unknown ones fall back to audio/ogg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/ogg");
            // The flags mark the entry as exactly one kind of sound, and IS_MUSIC false keeps it
            // out of music lists.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 the media store places the file itself in the shared folder
                // named here.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            } else {
                // Before Android 10 the media store is told where the file goes in shared storage.
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // The mkdirs result is ignored, since a folder that already exists is fine.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The collection is chosen for the volume that holds the path.
                collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            try {
                // Both streams close before the URI is made the default, so the file is complete
                // by then.
                try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies 8 KB at a time until read returns -1.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                if (uri != null) {
                    // A failed copy or default leaves no half-written entry in the media store;
                    // insert may have returned null, hence the check. The rethrow sends control to
                    // the outer catch, so the result stays ERROR.
                    getContentResolver().delete(uri, null, null);
                }
                throw e;
            }
            // On success the action switches and the new content URI goes along as data.
            result.setAction(RINGTONE_SET).setData(uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(result);
    }

    /** The track's bytes: from the app's assets, the audio cache, or the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder prefixes the asset name, e.g. folder "audio" and url "a.mp3" open
            // "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A copy already in the audio cache is read in preference to downloading the track again.
        File cached = new File(AudioCacheMap.EMPTY.createPath(item.url));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.url).openStream();
    }
}
