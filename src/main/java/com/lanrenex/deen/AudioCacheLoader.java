/*
 * Reads the audio cache index named by the FILENAME extra from the app's private files, parses its
 * JSON into an AudioCacheMap and broadcasts the map back with the same file name. A missing file
 * is not an error: it yields an empty map under LOADED, while a read or parse failure sends ERROR
 * with a null map.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache index saved by AudioCacheSaver, reporting LOADED with the map (an empty one when
 * there is no index yet) or ERROR by broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
        Intent result = new Intent("com.lanrenex.deen.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.lanrenex.deen.extra.FILENAME", file);
        AudioCacheMap cache;
        try (InputStream in = openFileInput(file)) {
            cache = AudioCacheMap.fromJson(new JSONObject(Playlist.readAll(in)));
        } catch (FileNotFoundException e) {
            // No saved index yet, as on a first run, still reports LOADED, so listeners always get
            // a usable map on that path.
            cache = new AudioCacheMap();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            cache = null;
            result.setAction("com.lanrenex.deen.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result.putExtra("com.lanrenex.deen.extra.AUDIO_CACHE", cache));
    }
}
