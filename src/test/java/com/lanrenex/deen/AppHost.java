package com.lanrenex.deen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the app's services under Robolectric, which records a started or
 * bound service but runs none: one instance of each service, created on first use, gets the
 * intents the app starts it with, and the binds the screens make reach it.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws ClassNotFoundException {
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(new Intent("com.lanrenex.deen.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.lanrenex.deen.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    private void bind(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Delivers the intents the app started services with, and what they start in turn, then idles. */
    void run() throws Exception {
        for (Intent intent; (intent = next()) != null; ) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
