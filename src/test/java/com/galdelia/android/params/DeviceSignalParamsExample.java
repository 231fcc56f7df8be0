/*
 * Prints what DeviceSignalParams adds to a request map under Robolectric's application Context,
 * using the one-argument constructor, so no file or text fakes are injected.
 */
package com.galdelia.android.params;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/**
 * The host's part, with Robolectric standing in for the Android app: take the application
 * Context, create the provider and apply it to a request's map. Run it with
 * {@code mvn test -Dtest=DeviceSignalParamsExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignalParamsExample {

    @Test
    public void printSignals() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceSignalParams params = new DeviceSignalParams(context);
        // A TreeMap prints its keys in sorted order, and the session_id entry shows that apply
        // keeps what the caller already put in.
        Map<String, String> request = new TreeMap<>();
        request.put("session_id", "example");
        System.out.println(params.apply(request));
    }
}
