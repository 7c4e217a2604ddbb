package com.zentevan.svane.svaneremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.okin_app.FurniBusPacket;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.stubs.StandInSerialBed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The legacy remote, against the stand-in serial bed. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRemoteTest {

    /**
     * Built once and compared only by content, through assertArrayEquals or Arrays.equals.
     */
    private static final byte[] STOP = packet(FurniBusPacket.KEYCODE_STOP_ALL);
    private StandInSerialBed bed;
    private ActivityController<RemoteLegacyActivity> controller;
    private RemoteLegacyActivity remote;

    @Before
    public void start() throws Exception {
        bed = new StandInSerialBed(Host.bluetoothOn(), "00:0E:0E:00:00:01", "OKIN-i 0001");
        controller = Robolectric.buildActivity(RemoteLegacyActivity.class).setup();
        remote = controller.get();
        awaitConnection();
    }

    /** Waits for the bed to take the connection and the remote to report it. */
    private void awaitConnection() throws InterruptedException {
        // The bed's await must succeed first. The loop then gives the remote up to 100 rounds of a
        // 10 ms real sleep plus a main-looper idle, about a second, to show its toast. It ends
        // quietly if no toast comes, so a missing connection shows up in the callers' toast
        // assertions.
        assertTrue(bed.await(true));
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            sleep(10);
            Host.idle();
        }
    }

    @After
    public void close() {
        // Uses the field, so a test that builds a new controller, as the Bluetooth-request test
        // does, gets that activity closed rather than the one from start().
        controller.pause().stop().destroy();
    }

    /**
     * Every command gets the same fixed leading bytes and trailing byte around its key code, so
     * tests can compare whole packets with what the bed received.
     */
    private static byte[] packet(byte[] keyCode) {
        return FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE, keyCode, (byte) 0x05);
    }

    private List<byte[]> packets() {
        byte[] all = bed.received();
        List<byte[]> packets = new ArrayList<>();
        // Bytes short of a full packet at the end are left out: 20 received bytes give two packets
        // and 4 dropped bytes.
        for (int i = 0; i + 8 <= all.length; i += 8) {
            packets.add(Arrays.copyOfRange(all, i, i + 8));
        }
        return packets;
    }

    private int count(byte[] packet) {
        int n = 0;
        // Counts by content, so a key repeated while held shows up as several equal packets.
        for (byte[] p : packets()) {
            n += Arrays.equals(p, packet) ? 1 : 0;
        }
        return n;
    }

    private byte[] lastPacket() {
        List<byte[]> packets = packets();
        // Throws when nothing has been received yet, since get(-1) is out of range.
        return packets.get(packets.size() - 1);
    }

    private void touch(View view, int action) {
        // Down time, event time, coordinates and meta state are all 0. The idle afterwards runs
        // whatever the touch handling posted on the main looper.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        Host.idle();
    }

    private View button(int id) {
        // Looks only in the page currently shown, so page() must have switched to the right page
        // first. Views outside the pager, such as the round button, are found on the activity
        // instead.
        return remote.getCurrentFragment().getView().findViewById(id);
    }

    private void page(int menuButton) {
        remote.findViewById(menuButton).performClick();
        Host.idle();
    }

    private static void sleep(long millis) throws InterruptedException {
        // A real wall-clock sleep, unlike Host.pass, which only advances the main looper's clock.
        Thread.sleep(millis);
    }

    @Test
    public void connectsToTheBondedBedWithTheToastAndReconnectsOnReturn() throws Exception {
        // The toast names the bed by the name it was created with.
        assertEquals("Connected to OKIN-i 0001", ShadowToast.getTextOfLatestToast());
        controller.pause().stop();
        // Stopping the activity must drop the connection, and coming back through restart and
        // resume must make a new one.
        assertTrue(bed.await(false));
        ShadowToast.reset();
        controller.restart().resume();
        awaitConnection();
        assertEquals("Connected to OKIN-i 0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectsOnceBluetoothIsSwitchedOnAtItsRequestPassingOverANamelessDevice() throws Exception {
        // The activity from start() is closed and its link awaited gone, so the new activity
        // begins without a connection.
        controller.pause().stop().destroy();
        assertTrue(bed.await(false));
        BluetoothAdapter adapter = Host.bluetoothOn();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // This device goes in first, and LinkedHashSet keeps insertion order, so the remote meets
        // the nameless device before the bed and has to pass over it.
        bonded.add(adapter.getRemoteDevice("00:0E:0E:00:00:02")); // its name not known yet
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        // With Bluetooth off, building the activity must make it ask for Bluetooth through
        // startActivityForResult.
        shadowOf(adapter).setEnabled(false);
        controller = Robolectric.buildActivity(RemoteLegacyActivity.class).setup();
        remote = controller.get();
        Intent request = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        ShadowToast.reset();
        // Answering that request with RESULT_OK, once Bluetooth is on, is what lets the remote
        // connect.
        shadowOf(remote).receiveResult(request, Activity.RESULT_OK, null);
        awaitConnection();
        assertEquals("Connected to OKIN-i 0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldMotorKeysRepeatCombineAndCancelAndReleaseStops() throws Exception {
        // Key code 1 is head up. Held for 350 ms, it is sent at least twice.
        byte[] headUp = packet(new byte[]{0, 0, 0, 1});
        touch(button(R.id.btn_singel_head_up), MotionEvent.ACTION_DOWN);
        sleep(350);
        assertTrue(count(headUp) >= 2);
        touch(button(R.id.btn_singel_foot_down), MotionEvent.ACTION_DOWN);
        sleep(250);
        // With foot down also held, one packet carries 9 instead of 1, a single code for both
        // motors.
        assertArrayEquals(packet(new byte[]{0, 0, 0, 9}), lastPacket());
        touch(button(R.id.btn_singel_foot_down), MotionEvent.ACTION_UP);
        touch(button(R.id.btn_singel_head_up), MotionEvent.ACTION_UP);
        sleep(250);
        // After both keys are released, the last packet is the stop.
        assertArrayEquals(STOP, lastPacket());

        // Up and down of the head at once cancel: the bed gets the stop.
        touch(button(R.id.btn_singel_head_up), MotionEvent.ACTION_DOWN);
        touch(button(R.id.btn_singel_head_down), MotionEvent.ACTION_DOWN);
        sleep(250);
        assertArrayEquals(STOP, lastPacket());
    }

    @Test
    public void positionKeysAreHeldLightIsSentOnceAndTheRoundButtonHoldsMemory0() throws Exception {
        touch(button(R.id.btn_singel_read_pos), MotionEvent.ACTION_DOWN);
        sleep(250);
        // A memory key is sent while it is held, like a motor key, and its release ends with the
        // stop.
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_MEM_1), lastPacket());
        touch(button(R.id.btn_singel_read_pos), MotionEvent.ACTION_UP);
        sleep(150);
        assertArrayEquals(STOP, lastPacket());
        touch(button(R.id.btn_singel_tv_pos), MotionEvent.ACTION_DOWN);
        sleep(250);
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_MEM_2), lastPacket());
        touch(button(R.id.btn_singel_tv_pos), MotionEvent.ACTION_UP);

        button(R.id.btn_singel_light_pos).performClick();
        sleep(250);
        // A click, not a hold: exactly one light packet reaches the bed.
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_LIGHT), lastPacket());
        assertEquals(1, count(packet(FurniBusPacket.KEYCODE_LIGHT)));

        // The round button sits on the activity, not on the page, so it is found with
        // remote.findViewById.
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_DOWN);
        sleep(250);
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_MEM_0), lastPacket());
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_UP);
        sleep(150);
        assertArrayEquals(STOP, lastPacket());
    }

    @Test
    public void roundButtonActivatesDualModeOnTheOtherMotorPageAndSingleModeBack() throws Exception {
        // On the dual motor page the round button's label reads the activate text. A press and
        // release there sends the dual-mode key and shows the button's image.
        page(R.id.btn_menu_dual_motor);
        TextView label = remote.findViewById(R.id.btn_svane_txt);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(remote.getString(R.string.activate), label.getText().toString());
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_DOWN);
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_UP);
        sleep(150);
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_DUAL_MODE), lastPacket());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_svane_img).getVisibility());

        page(R.id.btn_menu_single_motor);
        assertEquals(View.VISIBLE, label.getVisibility());
        // Back on the single motor page, a release alone, with no press before it, sends the
        // single-mode key.
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_UP);
        sleep(150);
        assertArrayEquals(packet(FurniBusPacket.KEYCODE_SINGLE_MODE), lastPacket());
    }

    @Test
    public void saveSendsTheSaveKeyThreeTimesThenTheSelectedMemory() throws Exception {
        // Three clicks on the same memory slot: after two the round button's image shows, and
        // after the third its label reads the save text.
        page(R.id.btn_menu_memory);
        View mem2 = button(R.id.btn_memory_save_2);
        mem2.performClick();
        mem2.performClick();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_svane_img).getVisibility());
        mem2.performClick();
        assertEquals(remote.getString(R.string.save_btn), ((TextView) remote.findViewById(R.id.btn_svane_txt)).getText().toString());
        // Only bytes sent from here on are kept, so the list checked below holds just the save
        // sequence.
        bed.clearReceived();
        long start = System.nanoTime();
        touch(remote.findViewById(R.id.btn_svane), MotionEvent.ACTION_UP);
        // Advances 20 ms of looper time. The wall-clock check then shows the touch returned long
        // before keys spaced a second apart could be done.
        Host.pass(20);
        // The UI thread is not held while the save keys go out, a second apart.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        // 3750 ms of looper time covers the keys sent a second apart, and the real sleep gives the
        // last of them time to reach the bed.
        Host.pass(3750);
        sleep(250);
        byte[] save = packet(FurniBusPacket.KEYCODE_SAVE_MEM_POS);
        // Expected order: the save key three times, then memory 2, the slot that was clicked.
        assertEquals(Arrays.asList(Arrays.toString(save), Arrays.toString(save), Arrays.toString(save),
                Arrays.toString(packet(FurniBusPacket.KEYCODE_MEM_2))), asStrings(packets()));
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_svane_img).getVisibility());
        // After saving, the slot is no longer selected.
        assertTrue(!mem2.isSelected());
    }

    private static List<String> asStrings(List<byte[]> packets) {
        // Arrays inside a List compare by identity, so the packets are turned into strings for
        // assertEquals to compare content and print readable failures.
        List<String> out = new ArrayList<>();
        for (byte[] p : packets) {
            out.add(Arrays.toString(p));
        }
        return out;
    }

    @Test
    public void helpWebsiteAndTheSwitchBackToTheBleRemoteWhichIsKept() {
        // Help opens the info page, and clicking a key there shows that key's long explanation in
        // a dialog.
        remote.findViewById(R.id.btn_help).performClick();
        assertEquals(View.VISIBLE, button(R.id.info_single_head_up).getVisibility());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.navigation_info).getVisibility());
        button(R.id.info_single_head_up).performClick();
        assertEquals(remote.getString(R.string.info_head_up_long), Host.dialogMessage());

        // The web dialog is cast to the support AlertDialog and the version dialog to the
        // framework one. Each cast must match the class the remote builds, or it throws.
        remote.findViewById(R.id.btn_web).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent web = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(remote.getString(R.string.svane_url), web.getDataString());

        remote.findViewById(R.id.btn_version).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the version switch starts the BLE remote, finishes this one and stores the
        // BLE version in the default preferences.
        assertEquals(RemoteActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertTrue(remote.isFinishing());
        assertEquals(RemoteActivity.VERSION_LINON_PI, PreferenceManager.getDefaultSharedPreferences(remote)
                .getString(remote.getString(R.string.pref_version), null));
    }
}
