package com.zentevan.svane.svaneremote;

import android.app.Activity;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.stubs.StandInBleBed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts a remote under Robolectric as Android would, with the stand-in beds of stubs/ in reach,
 * prints what its screen shows and writes a screenshot to target/. Not a test: run it with
 * mvn -B test -Dtest=RemoteLauncher#ble (or #legacy) -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteLauncher {

    @Test
    public void ble() throws Exception {
        start(RemoteActivity.class, "remote.png");
    }

    @Test
    public void legacy() throws Exception {
        start(RemoteLegacyActivity.class, "remote-legacy.png");
    }

    private void start(Class<? extends Activity> remote, String screenshot) throws Exception {
        StandInBleBed[] beds = Host.bleBeds(Host.bluetoothOn());
        Host.bindBedService();
        Activity activity = Robolectric.buildActivity(remote).setup().get();
        Host.settle(beds);
        System.out.println(Host.describe(activity));
        if (Host.dialogMessage() != null) {
            System.out.println("Dialog: " + Host.dialogMessage());
        }
        File file = new File("target", screenshot);
        Host.screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
