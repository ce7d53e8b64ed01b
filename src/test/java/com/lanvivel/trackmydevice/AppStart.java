package com.lanvivel.trackmydevice;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric as host (the README's start command): the stand-in server
 * starts on 127.0.0.1 and the app's requests are pointed at it, the application is built from
 * the manifest, the launcher activity starts on a device with GPS on and location
 * allowed, its delayed work runs, and the screens that show are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        AppHost.setDevice(true, true);
        Activity splash = AppHost.launch().get();
        System.out.println("Screen: " + AppHost.screen(splash));
        AppHost.wait(3);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        System.out.println("Asks for: " + (next == null ? "nothing" : next.getAction() != null ? next.getAction() : next.getComponent()));
        if (next != null) {
            System.out.println("Screen: " + AppHost.screen(AppHost.start(next).get()));
        }
    }
}
