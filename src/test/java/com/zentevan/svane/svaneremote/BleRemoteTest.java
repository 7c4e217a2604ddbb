/*
 * Robolectric tests that drive RemoteActivity against StandInBleBed objects, which record every
 * write and track head, feet and light. The tests cover scanning and listing, connecting at most
 * two beds, naming, the move and light buttons, memory slots, the round Svane button, firmware
 * updates through DfuService, help markers, and the web and version buttons. start() takes beds[0]
 * as bed and beds[1] as oldBed, then opens the remote. Most UI steps end with Host.settle(beds),
 * and the checks read what each bed recorded through writesTo(service, characteristic) and the
 * drawable names of views.
 */
package com.zentevan.svane.svaneremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zentevan.svane.svaneremote.dfu.DfuService;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.services.BedBleService;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.objects.Bed;
import com.zentevan.svane.svaneremote.stubs.StandInBleBed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zentevan.svane.svaneremote.stubs.StandInBleBed.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE remote, against the stand-in beds. */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteTest {

    /**
     * The frame expected as the second write to COMMAND after a new bed's button is released, and
     * as the last frame an old bed receives after a release.
     */
    private static final byte[] STOP_ALL = {0x10, 0, 0, 0, 0, 0};
    private StandInBleBed bed;
    private StandInBleBed oldBed;
    /**
     * The array every settle receives; tests replace it to add, drop or reorder beds, and only the
     * beds in it take part from then on.
     */
    private StandInBleBed[] beds;
    private ActivityController<RemoteActivity> controller;
    private RemoteActivity remote;

    @Before
    public void start() {
        // The same beds array keeps feeding the later settles.
        beds = Host.bleBeds(Host.bluetoothOn());
        bed = beds[0];
        oldBed = beds[1];
        Host.bindBedService();
        open();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        remote = controller.get();
        Host.settle(beds);
    }

    private void restart() {
        controller.pause().stop().destroy();
        open();
    }

    private void page(int menuButton) {
        remote.findViewById(menuButton).performClick();
        Host.settle(beds);
    }

    /** Opens the bed list once the start-up scan is over, so that the page's own scan runs. */
    private void openBedList() {
        // Ten seconds on, the start-up scan has ended, so the page's own scan is the one that
        // finds the beds.
        Host.pass(10000);
        page(R.id.btn_menu_dual_motor);
    }

    /**
     * Only the row views the ListView has laid out as children are returned, which covers the few
     * beds these tests use.
     */
    private List<View> rows() {
        ListView list = remote.findViewById(R.id.device_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private View row(StandInBleBed b) {
        for (View row : rows()) {
            // Rows are matched by the address text; when no row matches, null is returned, which
            // the find test asserts for a bed not yet found.
            if (((TextView) row.findViewById(R.id.device_address)).getText().toString().equals(b.getAddress())) {
                return row;
            }
        }
        return null;
    }

    private void tapConnect(StandInBleBed b) {
        // The same button connects and disconnects, so two taps in a row toggle the bed back.
        row(b).findViewById(R.id.btn_connect_device).performClick();
        Host.settle(beds);
    }

    private void connect(StandInBleBed... toConnect) {
        openBedList();
        for (StandInBleBed b : toConnect) {
            tapConnect(b);
        }
        // The move and light buttons live on the single-motor page, and touch() searches the
        // current fragment.
        page(R.id.btn_menu_single_motor);
    }

    private void touch(int id, int action) {
        // Only the action differs between events; time and coordinates are all 0.
        remote.getCurrentFragment().getView().findViewById(id)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        Host.idle();
    }

    private void tap(int id) {
        // A tap sends down and then up with no time passed between them apart from Host.idle().
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
    }

    private static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.device_name)).getText().toString();
    }

    private void nameBed(StandInBleBed b, String name, int button) {
        // Tapping the row's icon opens the name dialog whose view is an EditText; the positive
        // button saves the name and the negative button, used later, deletes it.
        row(b).findViewById(R.id.ble_device_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        Host.settle(beds);
    }

    @Test
    public void findBedsListsBedNamesStrongestFirstWithTheirSignal() {
        // PHONE has the strongest signal of all yet is not listed, since only the two bed names
        // appear. Although oldBed comes first in the array, bed at the stronger signal is listed
        // first.
        StandInBleBed phone = new StandInBleBed(Host.bluetoothOn(), "C0:FF:EE:00:00:09", "PHONE", -40);
        beds = new StandInBleBed[]{oldBed, bed, phone};
        openBedList();
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("SVANE BED", rowName(rows.get(0)));
        assertEquals("signal5", Host.drawableName(rows.get(0).findViewById(R.id.signal_strength_image_view)));
        assertEquals("SVANE JMC", rowName(rows.get(1)));
        assertEquals("signal3", Host.drawableName(rows.get(1).findViewById(R.id.signal_strength_image_view)));
        // Beds gone out of reach are dropped when the remote comes back.
        controller.pause().resume();
        // Settled without beds, so none is in reach after the resume.
        Host.settle();
        assertTrue(rows().isEmpty());

        // After the scan period a new bed is found by the round button's scan.
        StandInBleBed late = new StandInBleBed(Host.bluetoothOn(), "C0:FF:EE:00:00:03", "SVANE BED", -95);
        beds = new StandInBleBed[]{oldBed, bed, late};
        Host.pass(10000);
        Host.settle(beds);
        // Once the scan period has passed, a bed that is in reach is still not listed until the
        // round button starts a new scan.
        assertNull(row(late));
        remote.findViewById(R.id.btn_svane).performClick();
        Host.settle(beds);
        assertEquals("signal1", Host.drawableName(row(late).findViewById(R.id.signal_strength_image_view)));
    }

    @Test
    public void connectButtonConnectsAndDisconnectsTheBed() {
        openBedList();
        // Wall-clock time: the connect, with its device-information reads, must take less than 2.5
        // s.
        long start = System.nanoTime();
        tapConnect(bed);
        // The device information is read without holding the main thread between the reads.
        assertTrue(System.nanoTime() - start < 2_500_000_000L);
        assertTrue(bed.isConnected());
        // A Bed built from the address alone is found in the list, so contains() matches by
        // address.
        assertTrue(remote.ConnectedDevices.contains(new Bed(bed.getAddress())));
        assertEquals("connected_active", Host.drawableName(row(bed).findViewById(R.id.btn_connect_device)));

        tapConnect(bed);
        assertFalse(bed.isConnected());
        assertTrue(remote.ConnectedDevices.isEmpty());
        assertEquals("connected_inactive", Host.drawableName(row(bed).findViewById(R.id.btn_connect_device)));

        // A bed of the newer layout without the old beds' service connects too.
        bed.removeService(OLD_SERVICE);
        tapConnect(bed);
        assertTrue(bed.isConnected());
        assertEquals("connected_active", Host.drawableName(row(bed).findViewById(R.id.btn_connect_device)));
    }

    @Test
    public void aThirdBedIsRefusedWithTheToast() {
        // The third bed is in reach and named like a bed, so only the limit of two keeps it out.
        StandInBleBed third = new StandInBleBed(Host.bluetoothOn(), "C0:FF:EE:00:00:03", "SVANE BED", -80);
        beds = new StandInBleBed[]{bed, oldBed, third};
        openBedList();
        tapConnect(bed);
        tapConnect(oldBed);
        tapConnect(third);
        // The string id is used as it stands.
        assertEquals(remote.getString(R.string.cannot_connet_more_than_2), ShadowToast.getTextOfLatestToast());
        assertFalse(third.isConnected());
        assertEquals(2, remote.ConnectedDevices.size());
    }

    @Test
    public void aRememberedBedIsReconnectedAfterARestart() {
        openBedList();
        tapConnect(bed);
        restart();
        // A quick second reopen, while the first one's start-up scan runs, reconnects it too.
        restart();
        assertTrue(bed.isConnected());
        assertTrue(remote.ConnectedDevices.contains(new Bed(bed.getAddress())));
        // Only the remembered bed comes back; the bed never connected stays disconnected.
        assertFalse(oldBed.isConnected());
        openBedList();
        assertEquals("connected_active", Host.drawableName(row(bed).findViewById(R.id.btn_connect_device)));
    }

    @Test
    public void nameDialogSavesKeepsRefusesATakenNameIgnoresAnEmptyOneAndDeletes() {
        openBedList();
        nameBed(bed, "Guest bed", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Guest bed", rowName(row(bed)));
        // The name is kept across a restart.
        restart();
        openBedList();
        assertEquals("Guest bed", rowName(row(bed)));

        // A name already taken by another bed is refused with a toast, and that bed keeps its
        // advertised name.
        nameBed(oldBed, "Guest bed", DialogInterface.BUTTON_POSITIVE);
        assertEquals(remote.getString(R.string.another_bed_has_this_name), ShadowToast.getTextOfLatestToast());
        assertEquals("SVANE JMC", rowName(row(oldBed)));
        // Saving an empty name leaves the custom name in place.
        nameBed(bed, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Guest bed", rowName(row(bed)));

        // Delete shows the advertised name at once, before any scan result.
        row(bed).findViewById(R.id.ble_device_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("SVANE BED", rowName(row(bed)));
        restart();
        openBedList();
        assertEquals("SVANE BED", rowName(row(bed)));
    }

    @Test
    public void holdingAMoveButtonRepeatsTheCommandAndReleaseStopsANewBed() {
        connect(bed);
        // Its advertised name not known (yet), the bed takes the new beds' commands.
        shadowOf(bed.device).setName(null);
        // Held for 350 ms and then released, followed by another 350 ms in which the stop is sent.
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_DOWN);
        Host.pass(350);
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_UP);
        Host.pass(350);
        List<byte[]> head = bed.writesTo(HEAD_SERVICE, UP);
        // Each repeat writes {3} and the release writes {0}. With five writes, for example, four
        // repeats move the head to 20, and 20 / 5 equals 5 - 1.
        assertTrue(head.size() >= 4);
        assertArrayEquals(new byte[]{3}, head.get(0));
        assertArrayEquals(new byte[]{0}, head.get(head.size() - 1));
        assertEquals(head.size() - 1, bed.head / 5);
        // Index 1, not the last write: one other write reached COMMAND before the stop.
        assertArrayEquals(STOP_ALL, bed.writesTo(COMMAND_SERVICE, COMMAND).get(1));

        // Head and feet together go one by one to a new bed.
        touch(R.id.btn_singel_head_down, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_singel_foot_up, MotionEvent.ACTION_DOWN);
        Host.pass(150);
        // Each motor gets {3} on its own service after 150 ms, not a combined frame.
        assertArrayEquals(new byte[]{3}, last(bed.writesTo(HEAD_SERVICE, DOWN)));
        assertArrayEquals(new byte[]{3}, last(bed.writesTo(FEET_SERVICE, UP)));
    }

    @Test
    public void anOldBedTakesHeadAndFeetAsOneCombinedCommand() {
        connect(oldBed);
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_singel_foot_down, MotionEvent.ACTION_DOWN);
        Host.pass(150);
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_UP);
        touch(R.id.btn_singel_foot_down, MotionEvent.ACTION_UP);
        List<byte[]> frames = oldBed.writesTo(OLD_SERVICE, OLD_CHARACTERISTIC);
        // At least one frame of the old bed's stream has both motors in one frame; the frame is
        // given literally.
        assertTrue(frames.stream().anyMatch(f -> Arrays.equals(f, new byte[]{0x10, 0x21, 0, 0, 0, 0})));
        assertArrayEquals(STOP_ALL, last(frames));
    }

    @Test
    public void lightTapSwitchesOnAtTheStoredLevelAndOffAndHoldingRamps() {
        connect(bed);
        tap(R.id.btn_singel_light_pos);
        // The first switch-on writes the stored level, 90 when nothing has been saved, and the
        // icon turns to "light_active".
        assertArrayEquals(new byte[]{90}, last(bed.writesTo(LIGHT_SERVICE, LIGHT_INTENSITY)));
        assertEquals("light_active", Host.drawableName(remote.getCurrentFragment().getView().findViewById(R.id.btn_singel_light_pos)));
        tap(R.id.btn_singel_light_pos);
        // The second tap switches the light off through LIGHT_ON_OFF, not through the intensity.
        assertArrayEquals(new byte[]{0}, last(bed.writesTo(LIGHT_SERVICE, LIGHT_ON_OFF)));
        assertFalse(bed.lightOn);

        tap(R.id.btn_singel_light_pos);
        // Switched on by the tap and then held: the real sleep makes the press a hold, and the 250
        // ms pass runs the ramp.
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_DOWN);
        sleep(250); // the light button tells a hold from a tap by the wall clock
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_MOVE);
        Host.pass(250);
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_UP);
        // The ramp writes 95 and then 100 to LIGHT_INCREASE, while the bed is expected to end at
        // 95.
        assertArrayEquals(new byte[]{95}, bed.writesTo(LIGHT_SERVICE, LIGHT_INCREASE).get(0));
        assertArrayEquals(new byte[]{100}, bed.writesTo(LIGHT_SERVICE, LIGHT_INCREASE).get(1));
        assertEquals(95, bed.lightLevel);

        restart();
        page(R.id.btn_menu_single_motor);
        tap(R.id.btn_singel_light_pos);
        tap(R.id.btn_singel_light_pos);
        // After the restart the level reached by the ramp is written on switch-on instead of 90,
        // so it is kept.
        assertArrayEquals(new byte[]{95}, last(bed.writesTo(LIGHT_SERVICE, LIGHT_INTENSITY)));

        // A drag that the pager takes over cancels the hold, and the ramp ends with it.
        tap(R.id.btn_singel_light_pos);
        // Writes are counted across all characteristics of the bed.
        int before = bed.writes.size();
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_DOWN);
        sleep(250);
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_MOVE);
        Host.pass(150);
        touch(R.id.btn_singel_light_pos, MotionEvent.ACTION_CANCEL);
        int ramped = bed.writes.size();
        assertTrue(ramped > before);
        Host.pass(500);
        // No write follows the cancel during the next 500 ms: the ramp stopped with the hold.
        assertEquals(ramped, bed.writes.size());
    }

    @Test
    public void memorySavesTheOldBedsPositionAndReadGoesBackAfterARestart() {
        connect(oldBed);
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_DOWN);
        Host.pass(250);
        touch(R.id.btn_singel_head_up, MotionEvent.ACTION_UP);
        int savedHead = oldBed.head;
        // The head must have moved, so that reading the slot back shows a change.
        assertTrue(savedHead > 0);

        page(R.id.btn_menu_memory);
        remote.getCurrentFragment().getView().findViewById(R.id.btn_memory_save_1).performClick();
        Host.settle(beds);
        TextView svane = remote.findViewById(R.id.btn_svane_txt);
        // After a slot is picked, the round button's text turns into the save label and is shown;
        // clicking the round button then completes the save.
        assertEquals(View.VISIBLE, svane.getVisibility());
        assertEquals(remote.getString(R.string.save_btn), svane.getText().toString());
        remote.findViewById(R.id.btn_svane).performClick();
        Host.settle(beds);

        restart();
        page(R.id.btn_menu_single_motor);
        // The bed is reset to 0,0 so that only the read button can bring the head back.
        oldBed.moveTo(0, 0);
        tap(R.id.btn_singel_read_pos);
        Host.settle(beds);
        assertEquals(savedHead, oldBed.head);
        // The saved head value is carried in byte 3 of the last old-bed frame.
        assertArrayEquals(new byte[]{0x10, 0x04, 0, (byte) savedHead, 0, 0}, last(oldBed.writesTo(OLD_SERVICE, OLD_CHARACTERISTIC)));
    }

    @Test
    public void memoryOfANewBedSavesHeadAndFeetAndAnEmptySlotGivesTheToast() {
        connect(bed);
        // Back from the background before the bed is in reach again, a slot is picked all the same.
        controller.pause().resume();
        remote.findViewById(R.id.btn_menu_memory).performClick();
        Host.idle();
        // The slot is clicked without settling first, and the save label must show at once.
        remote.getCurrentFragment().getView().findViewById(R.id.btn_memory_save_1).performClick();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_svane_txt).getVisibility());
        Host.settle(beds);

        bed.moveTo(40, 25);
        page(R.id.btn_menu_memory);
        View slot = remote.getCurrentFragment().getView().findViewById(R.id.btn_memory_save_2);
        slot.performClick();
        slot.performClick();
        // After the second click on slot 2 the round button's image is shown; the third click and
        // the round button then save 40 and 25.
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_svane_img).getVisibility());
        slot.performClick();
        Host.settle(beds);
        remote.findViewById(R.id.btn_svane).performClick();
        Host.settle(beds);

        page(R.id.btn_menu_single_motor);
        bed.moveTo(0, 0);
        // The TV button recalls what was saved in slot 2; the head moves first and the feet follow
        // one second later.
        tap(R.id.btn_singel_tv_pos);
        Host.pass(1000); // the feet follow the head a second later
        assertEquals(40, bed.head);
        assertEquals(25, bed.feet);

        restart();
        page(R.id.btn_menu_single_motor);
        tap(R.id.btn_singel_tv_pos);
        // After a restart the TV position is reported missing with this toast.
        assertEquals("There is no saved TV position", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roundButtonSendsTheSvanePositionToTheConnectedBeds() {
        connect(bed, oldBed);
        remote.findViewById(R.id.btn_svane).performClick();
        Host.settle(beds);
        // The frame both beds must receive, given literally.
        byte[] svane = {0x3F, (byte) 0x80, 0, 0, 0, 0};
        assertArrayEquals(svane, last(bed.writesTo(COMMAND_SERVICE, COMMAND)));
        assertArrayEquals(svane, last(oldBed.writesTo(OLD_SERVICE, OLD_CHARACTERISTIC)));
        // Afterwards the new bed's head is at 30 and the old bed's feet are at 20.
        assertEquals(30, bed.head);
        assertEquals(20, oldBed.feet);

        // With one of the two beds disconnected, the other still takes it.
        page(R.id.btn_menu_dual_motor);
        // The old bed is connected, so this tap disconnects it.
        tapConnect(oldBed);
        page(R.id.btn_menu_single_motor);
        bed.moveTo(0, 0);
        remote.findViewById(R.id.btn_svane).performClick();
        Host.settle(beds);
        assertEquals(30, bed.head);
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(beds);
    }

    /** The last start of the DFU service. */
    private static Intent startedDfu() {
        // Each call to getNextStartedService removes one start from the queue, so the loop drains
        // all of them and keeps the last DfuService start. It returns null when there is none, and
        // a later call sees only starts made after this one.
        Intent dfu = null;
        for (Intent started; (started = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(DfuService.class.getName())) {
                dfu = started;
            }
        }
        return dfu;
    }

    private void dfuBroadcast(String action, String key, int value) {
        // Sent through the LocalBroadcastManager, where the DFU progress and error receivers are
        // expected to listen.
        LocalBroadcastManager.getInstance(remote).sendBroadcast(new Intent(action).putExtra(key, value));
        Host.idle();
    }

    @Test
    public void anOutdatedBedIsMarkedAndYesBootloadsItAndRunsTheDfuServiceWithProgress() {
        // 1.0RC17 is older than the current firmware, as firmwareOlderThanTheCurrentOneIsMarked
        // shows, so the bed is marked.
        bed.firmware = "1.0RC17";
        openBedList();
        // oldBed connects first with current firmware, and only bed is marked.
        tapConnect(oldBed);
        tapConnect(bed);
        View mark = row(bed).findViewById(R.id.upgrade_layout);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(View.GONE, row(oldBed).findViewById(R.id.upgrade_layout).getVisibility());

        mark.performClick();
        assertTrue(Host.dialogMessage().contains("1.0RC17"));
        yes();
        // Yes writes this frame to COMMAND and puts the bed into its bootloader.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0}, last(bed.writesTo(COMMAND_SERVICE, COMMAND)));
        assertTrue(bed.bootloader);
        Intent dfu = startedDfu();
        // The DFU service targets the bootloader address, derived from the bed's address as the
        // error test shows.
        assertEquals("C0:FF:EE:00:00:11", dfu.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        // The firmware file handed to the DFU service exists and is not empty.
        assertTrue(new File(dfu.getStringExtra(DfuService.EXTRA_FILE_PATH)).length() > 0);

        dfuBroadcast(DfuService.BROADCAST_PROGRESS, DfuService.EXTRA_DATA, 0);
        // Progress 0 puts up the progress dialog, which later values update.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        dfuBroadcast(DfuService.BROADCAST_PROGRESS, DfuService.EXTRA_DATA, 40);
        assertEquals(40, progress.getProgress());
        // Meanwhile the other bed is connected again, older than the current firmware too.
        oldBed.firmware = "1.0RC17";
        // The first tap disconnects oldBed and the second connects it again, which reads its older
        // firmware.
        tapConnect(oldBed);
        tapConnect(oldBed);
        assertTrue(remote.devicesToUpdate.contains(oldBed.getAddress()));
        // The bed restarts with the new firmware.
        bed.bootloader = false;
        bed.firmware = "1.0RC18";
        // Completion closes the progress dialog and shows the success message; after the settle
        // both beds are connected and bed's mark is gone.
        dfuBroadcast(DfuService.BROADCAST_PROGRESS, DfuService.EXTRA_DATA, DfuService.PROGRESS_COMPLETED);
        assertFalse(progress.isShowing());
        assertEquals(remote.getString(R.string.boot_success), Host.dialogMessage());
        Host.settle(beds);
        assertTrue(bed.isConnected());
        assertTrue(oldBed.isConnected());
        assertEquals(View.GONE, row(bed).findViewById(R.id.upgrade_layout).getVisibility());
    }

    @Test
    public void aDfuErrorClosesTheProgressAndShowsTheError() {
        // Calls the update dialog directly on an address ending in FF, without any listed bed.
        remote.showDeviceUpdateDialog(Host.bluetoothOn().getRemoteDevice("C0:FF:EE:00:12:FF"));
        yes();
        // The bootloader address is the bed's plus one, 0xff carrying into the byte before.
        assertEquals("C0:FF:EE:00:13:00", startedDfu().getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Any DFU error closes the progress dialog and shows the error message.
        dfuBroadcast(DfuService.BROADCAST_ERROR, DfuService.EXTRA_DATA, 133);
        assertFalse(progress.isShowing());
        assertEquals(remote.getString(R.string.boot_error), Host.dialogMessage());
    }

    @Test
    public void anOutOfDateSoftwareReplyMarksTheBed() {
        // Software 16.9 on hardware 16.1, a pair the rules test marks.
        bed.softwareVersion = new byte[]{16, 9, 16, 1};
        openBedList();
        tapConnect(bed);
        assertEquals(View.VISIBLE, row(bed).findViewById(R.id.upgrade_layout).getVisibility());

        // After that update the bed is connected again.
        row(bed).findViewById(R.id.upgrade_layout).performClick();
        yes();
        bed.bootloader = false;
        dfuBroadcast(DfuService.BROADCAST_PROGRESS, DfuService.EXTRA_DATA, DfuService.PROGRESS_COMPLETED);
        Host.settle(beds);
        assertTrue(bed.isConnected());
    }

    /** What the bed service broadcasts when the firmware revision has been read. */
    private boolean firmwareMarksForUpdate(String firmware) {
        // Cleared first, so the result reflects only this reply.
        remote.devicesToUpdate.clear();
        // Sent as a global broadcast, carrying the firmware both as bytes and as the
        // characteristic name.
        remote.sendBroadcast(new Intent(BedBleService.ACTION_DATA_AVAILABLE)
                .putExtra(BedBleService.ADDRESS, bed.getAddress())
                .putExtra(BedBleService.EXTRA_DATA, firmware.getBytes())
                .putExtra(BedBleService.SERVICE_UUID, DEVICE_SERVICE)
                .putExtra(BedBleService.CHARACTERISTIC_UUID, FIRMWARE)
                .putExtra(BedBleService.CHARACTERISTIC_NAME, firmware));
        Host.idle();
        return remote.devicesToUpdate.contains(bed.getAddress());
    }

    @Test
    public void firmwareOlderThanTheCurrentOneIsMarked() {
        assertTrue(firmwareMarksForUpdate("1.0RC17"));
        // RC17 and 0.9RC30 are marked; RC18, the current one, and anything newer are not.
        assertTrue(firmwareMarksForUpdate("0.9RC30"));
        assertFalse(firmwareMarksForUpdate("1.0RC18"));
        assertFalse(firmwareMarksForUpdate("1.0RC19"));
        assertFalse(firmwareMarksForUpdate("2.0RC1"));
    }

    private boolean softwareMarksForUpdate(int main, int sub, int hardwareMain, int hardwareSub) {
        remote.devicesToUpdate.clear();
        // A reply whose first byte is 4 carries the software main and sub versions in bytes 2 and
        // 3 and the hardware main and sub versions in bytes 4 and 5; each int is cast to a byte.
        remote.handleCommand(new byte[]{4, 0, (byte) main, (byte) sub, (byte) hardwareMain, (byte) hardwareSub}, bed.getAddress());
        return remote.devicesToUpdate.contains(bed.getAddress());
    }

    @Test
    public void softwareRulesOfHardware16_0And16_1() {
        // On hardware 16.0, 16.3, 15.9 and 17.0 are marked and 16.5 and 16.7 are not. On hardware
        // 16.1, 16.9 and 12.11 are marked and 16.11 and 16.12 are not. On hardware 17.0, 1.0 is
        // not marked.
        assertTrue(softwareMarksForUpdate(16, 3, 16, 0));
        assertFalse(softwareMarksForUpdate(16, 5, 16, 0));
        assertFalse(softwareMarksForUpdate(16, 7, 16, 0));
        assertTrue(softwareMarksForUpdate(15, 9, 16, 0));
        assertTrue(softwareMarksForUpdate(17, 0, 16, 0));
        assertTrue(softwareMarksForUpdate(16, 9, 16, 1));
        assertFalse(softwareMarksForUpdate(16, 11, 16, 1));
        assertFalse(softwareMarksForUpdate(16, 12, 16, 1));
        assertTrue(softwareMarksForUpdate(12, 11, 16, 1));
        assertFalse(softwareMarksForUpdate(1, 0, 17, 0));
        // A reply of a kind the remote does not know marks nothing.
        remote.handleCommand(new byte[]{0x22, 0, 16, 3, 16, 0}, bed.getAddress());
        assertTrue(remote.devicesToUpdate.isEmpty());
    }

    private void assertMarkerOpens(View marker, int text) {
        // The marker must be visible, and clicking it must open a dialog whose message is exactly
        // the long help text.
        assertEquals(View.VISIBLE, marker.getVisibility());
        marker.performClick();
        assertEquals(remote.getString(text), Host.dialogMessage());
    }

    @Test
    public void helpShowsTheMarkersOfTheRemoteAndEachPageWhichOpenTheirLongHelp() {
        remote.findViewById(R.id.btn_help).performClick();
        // In help mode the help button's background switches to "button_exit".
        assertEquals("button_exit", Host.name(shadowOf(remote.findViewById(R.id.btn_help).getBackground()).getCreatedFromResId()));
        assertEquals(View.VISIBLE, remote.findViewById(R.id.btn_version).getVisibility());
        assertMarkerOpens(remote.findViewById(R.id.navigation_info), R.string.info_navigation_long);
        assertMarkerOpens(remote.findViewById(R.id.svane_info), R.string.info_svane_long);
        assertMarkerOpens(remote.getCurrentFragment().getView().findViewById(R.id.info_single_light_pos), R.string.info_light_long);
        // Help mode hides man_img on the single-motor page.
        assertEquals(View.GONE, remote.getCurrentFragment().getView().findViewById(R.id.man_img).getVisibility());
        page(R.id.btn_menu_memory);
        assertMarkerOpens(remote.getCurrentFragment().getView().findViewById(R.id.info_memory_save2), R.string.info_memory2_long);
        page(R.id.btn_menu_dual_motor);
        assertMarkerOpens(remote.getCurrentFragment().getView().findViewById(R.id.bed_info), R.string.info_bed_select_long);
        // On the bed list page the same marker shows the refresh help instead of the Svane help.
        assertMarkerOpens(remote.findViewById(R.id.svane_info), R.string.info_refresh_long);
        page(R.id.btn_menu_alarm);
        assertMarkerOpens(remote.getCurrentFragment().getView().findViewById(R.id.info_set_alarm), R.string.info_set_alarm_long);

        remote.findViewById(R.id.btn_help).performClick();
        // A second tap on help hides the markers and the version button again.
        assertEquals(View.GONE, remote.getCurrentFragment().getView().findViewById(R.id.info_set_alarm).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.svane_info).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.btn_version).getVisibility());
    }

    @Test
    public void webButtonAsksThenOpensTheWebsite() {
        remote.findViewById(R.id.btn_web).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent web = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(remote.getString(R.string.svane_url), web.getDataString());
    }

    @Test
    public void versionButtonSwitchesToTheLegacyRemoteAndTheChoiceIsKept() {
        remote.findViewById(R.id.btn_help).performClick();
        remote.findViewById(R.id.btn_version).performClick();
        yes();
        // Yes starts the legacy remote and finishes this one.
        assertEquals(RemoteLegacyActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertTrue(remote.isFinishing());

        restart();
        // The choice is stored: a fresh RemoteActivity forwards to the legacy remote straight
        // away.
        assertEquals(RemoteLegacyActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertTrue(remote.isFinishing());
    }

    private static void sleep(long millis) {
        // Blocks in real time, which the light button measures; an interruption fails the test.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] last(List<byte[]> values) {
        // Throws on an empty list, which fails the test if nothing was written.
        return values.get(values.size() - 1);
    }
}
