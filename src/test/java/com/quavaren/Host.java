package com.quavaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.quavaren.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * What Android does for the app and Robolectric leaves out: it creates the services the app starts
 * and hands them their start commands, and it runs MediaService so the app can bind to it.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {}

    /** A fresh device: no services yet, then MediaService, ready to be bound. */
    public static MediaService boot() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        MediaService mediaService = (MediaService) service(MediaService.class.getName());
        Intent bind = new Intent(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mediaService.onBind(bind));
        return mediaService;
    }

    /** Delivers the start commands the app sent, until no more are sent. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = controller(intent.getComponent());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static Service service(String className) {
        return controller(new ComponentName(RuntimeEnvironment.getApplication(), className)).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
            controller.create();
        }
        return controller;
    }
}
