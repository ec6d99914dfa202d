/*
 * Checks that launching registers the device with the station. After the services run and the
 * preferences mark the token as sent, the station must have recorded exactly two calls: one
 * registering the push token, and one sending the advertising id.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertTrue;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;
import com.quavaren.hubbard.util.PrefsManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RegistrationTest extends AppTest {

    @Test
    public void startRegistersThePushTokenAndTheAdvertisingId() throws Exception {
        MainActivity activity = App.launch();
        Host.runServices();
        PrefsManager prefs = new PrefsManager(activity);
        await(prefs::isTokenSentToServer);

        List<String> calls = new ArrayList<>();
        // The list is rebuilt on every poll so calls counted on earlier polls don't add up; the
        // wait ends only at exactly two calls.
        await(() -> {
            calls.clear();
            TestStation.server().getDevices().values().forEach(calls::addAll);
            return calls.size() == 2;
        });
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.startsWith("device/register") && call.contains(prefs.getGcmToken())));
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.startsWith("device/ad-id") && call.contains("\"ad_id\"")));
    }
}
