/*
 * Plays the system's part for services in tests. It keeps one Robolectric ServiceController per
 * service class in a static map, creating and starting each service on first use, the way the
 * system keeps one instance. boot resets process-wide state and binds MediaService, so it must run
 * before a test uses the app. runServices then hands out the start commands and enqueued job work
 * the app produced, repeating until a pass finds nothing new. session reaches into the framework
 * media session so tests can send controller commands.
 */
package com.quavaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.hubbard.AlarmReceiver;
import com.quavaren.media.MediaService;
import com.quavaren.media.SongManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app and Robolectric leaves out: it creates the services the app starts
 * and hands them their start commands, and it runs MediaService so the app can bind to it.
 */
public final class Host {
    /**
     * Keyed by class name. Only boot clears it, so within one test a service is created once and
     * keeps its state between start commands.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across tests.
     */
    private static int startId;

    private Host() {}

    /**
     * A fresh device: the app's process starts anew, without the singletons an earlier test left,
     * and MediaService runs, ready to be bound.
     */
    public static MediaService boot() throws ReflectiveOperationException {
        // Drops controllers from the earlier test, so each test creates its services from scratch.
        services.clear();
        // Nulls every static field whose type is the class itself, meaning the cached instance.
        // The next lookup then builds a fresh instance tied to this test's application.
        for (Class<?> singleton : new Class<?>[]{LocalBroadcastManager.class, SongManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The wake lock is held in static state, so it would otherwise carry over from the earlier
        // test.
        AlarmReceiver.AlarmWakeLock.release();
        // Locked because enqueue can run on worker threads.
        synchronized (RecordingJobScheduler.WORK) {
            RecordingJobScheduler.WORK.clear();
        }
        Application app = RuntimeEnvironment.getApplication();
        return (MediaService) bindable(new Intent(app, MediaService.class));
    }

    /**
     * Delivers the start commands the app sent, and runs the work it enqueued for its job services
     * on a worker thread, as JobIntentService does, until no more are sent.
     */
    public static void runServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = true;
        // A start command or job may start more services or enqueue more work, so passes repeat
        // until one runs nothing.
        while (ran) {
            ran = false;
            // Idles first, so start requests posted to the main looper are recorded before the
            // queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes each intent as it returns it, so no command is
            // delivered twice.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
                // Creates the service on first use, then delivers the intent with a new,
                // increasing start id.
                controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            }
            List<Object[]> work;
            synchronized (RecordingJobScheduler.WORK) {
                // Copied and cleared under the lock, so work enqueued while jobs run is kept for
                // the next pass and the list is not changed while being iterated.
                work = new ArrayList<>(RecordingJobScheduler.WORK);
                RecordingJobScheduler.WORK.clear();
            }
            for (Object[] job : work) {
                // The job's component decides which service instance receives the work. It is the
                // same instance that start commands reach.
                Service service = controller(((JobInfo) job[0]).getService()).get();
                Intent intent = ((JobWorkItem) job[1]).getIntent();
                // onHandleWork runs off the main thread, as JobIntentService runs it. It is found
                // by reflection because the method is protected.
                Thread worker = new Thread(() -> {
                    try {
                        Method onHandleWork = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
                        onHandleWork.setAccessible(true);
                        onHandleWork.invoke(service, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                worker.start();
                // join runs the jobs one at a time. The main thread is blocked meanwhile, so work
                // that waits for the main looper cannot finish.
                worker.join();
                ran = true;
            }
        }
    }

    /** Runs the service, as the system does when something binds to it with this intent. */
    public static Service bindable(Intent bind) {
        Service service = service(bind.getComponent().getClassName());
        // Registers the service's binder for this intent, so the app's bindService call connects
        // to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /**
     * The system's session service: a controller's command reaches the media session through it,
     * and Robolectric has none, so the command is handed to the session's callback stub here.
     */
    public static ISessionCallback session(MediaService mediaService) throws ReflectiveOperationException {
        // Both fields are private: _session in MediaService and mCbStub in the framework session.
        // A rename in either makes this throw NoSuchFieldException.
        Field session = MediaService.class.getDeclaredField("_session");
        session.setAccessible(true);
        Object framework = ((MediaSessionCompat) session.get(mediaService)).getMediaSession();
        Field stub = framework.getClass().getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return (ISessionCallback) stub.get(framework);
    }

    public static Service service(String className) {
        return controller(new ComponentName(RuntimeEnvironment.getApplication(), className)).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(ComponentName component) {
        // Looks up an existing controller first. create runs only when the controller is first
        // built, so onCreate is called once per service per test.
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                // The cast is unchecked, so a class that is not a Service fails later, not here.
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
