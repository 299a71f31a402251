/*
 * Writes the AudioCacheMap from the AUDIO_CACHE extra as UTF-8 JSON into the private file named by
 * FILENAME, then broadcasts SAVED, or ERROR when writing or serialising failed, with the file name
 * attached.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves the cache index (an AudioCacheMap) as JSON in the app's files, reporting SAVED or ERROR by
 * broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.lanrenex.deen.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE truncates an existing file, so a shorter index leaves no trailing bytes of
        // the old one.
        try (OutputStream out = openFileOutput(file, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.lanrenex.deen.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.lanrenex.deen.extra.FILENAME", file));
    }
}
