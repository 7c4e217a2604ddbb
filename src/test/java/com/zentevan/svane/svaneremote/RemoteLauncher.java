package com.zentevan.svane.svaneremote;

import android.app.Activity;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.stubs.StandInBleBed;
import com.zentevan.svane.svaneremote.stubs.StandInSerialBed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
        StandInSerialBed bed = new StandInSerialBed(Host.bluetoothOn(), "00:0E:0E:00:00:01", "OKIN-i 0001");
        start(RemoteLegacyActivity.class, "remote-legacy.png");
        bed.await(true);
        Thread.sleep(100);
        Host.idle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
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
