package com.zentevan.svane.svaneremote;

import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.fragments.Alarm_fragment;
import com.zentevan.svane.svaneremote.fragments.BedSelectFragment;
import com.zentevan.svane.svaneremote.fragments.Memory_fragment;
import com.zentevan.svane.svaneremote.fragments.Single_motor_fragment;
import com.zentevan.svane.svaneremote.okin_app.MemoryFragment;
import com.zentevan.svane.svaneremote.okin_app.MotorFragment;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Both remotes open with their four pages and the menu switches them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteStartTest {

    /**
     * Shared with close() so the activity each test builds is torn down afterwards. Its type is a
     * wildcard because the tests build both remote classes.
     */
    private ActivityController<?> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Menu buttons in page order, matched by index with the page, fragment-type and image arrays
     * in each test.
     */
    private static final int[] MENU = {R.id.btn_menu_single_motor, R.id.btn_menu_memory,
            R.id.btn_menu_dual_motor, R.id.btn_menu_alarm};

    @Test
    public void bleRemoteMenuShowsEachPageAndMarksItsButton() {
        Host.bluetoothOn();
        Host.bindBedService();
        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        RemoteActivity remote = (RemoteActivity) controller.get();
        Host.idle();
        // At start the remote shows the single motor page, so that menu button is the active one.
        assertEquals("button_motor_active", image(remote, R.id.btn_menu_single_motor));

        // In the BLE remote the third menu button opens the bed select page. That page shows the
        // ble image and the refresh info text instead of the Svane one.
        int[] pages = {RemoteActivity.FRAGMENT_SINGLE, RemoteActivity.FRAGMENT_MEMORY,
                RemoteActivity.FRAGMENT_BED_SELECT, RemoteActivity.FRAGMENT_ALARM};
        Class<?>[] kinds = {Single_motor_fragment.class, Memory_fragment.class, BedSelectFragment.class, Alarm_fragment.class};
        String[] active = {"button_motor_active", "button_memory_active", "button_ble_active", "button_clock_active"};
        // Going from the last button back to the first makes every click leave the page shown
        // before it. The inner loop checks that only the clicked button's image ends in _active.
        for (int i = MENU.length - 1; i >= 0; i--) {
            remote.findViewById(MENU[i]).performClick();
            Host.idle();
            assertEquals(pages[i], remote.viewPager.getCurrentItem());
            assertTrue(kinds[i].isInstance(remote.getCurrentFragment()));
            for (int j = 0; j < MENU.length; j++) {
                assertEquals(i == j, image(remote, MENU[j]).endsWith("_active"));
            }
            assertEquals(active[i], image(remote, MENU[i]));
            String info = ((TextView) remote.findViewById(R.id.svane_info_text)).getText().toString();
            assertEquals(remote.getString(i == 2 ? R.string.info_refresh_short : R.string.info_svane_short), info);
        }

        // Recreated (after a rotation, say), the remote keeps its pages.
        controller.recreate();
        // recreate() makes a new activity instance, so the local is read again from the
        // controller.
        remote = (RemoteActivity) controller.get();
        remote.findViewById(R.id.btn_menu_memory).performClick();
        Host.idle();
        assertTrue(remote.getCurrentFragment() instanceof Memory_fragment);

        // Also on the bed page, which is restored and resumed before the bed service is bound again.
        remote.findViewById(R.id.btn_menu_dual_motor).performClick();
        Host.idle();
        controller.recreate();
        remote = (RemoteActivity) controller.get();
        remote.findViewById(R.id.btn_menu_single_motor).performClick();
        Host.idle();
        assertTrue(remote.getCurrentFragment() instanceof Single_motor_fragment);
    }

    @Test
    public void legacyRemoteOpensItsFourPagesAndReportsNoBed() {
        Host.bluetoothOn();
        controller = Robolectric.buildActivity(RemoteLegacyActivity.class).setup();
        RemoteLegacyActivity remote = (RemoteLegacyActivity) controller.get();
        Host.idle();
        assertEquals(remote.getString(R.string.bt_connection_error), Host.dialogMessage());

        ViewPager pager = remote.findViewById(R.id.fragment_container);
        // Pages 0 and 2 are both MotorFragment. The man_img drawable, man or dualman, tells them
        // apart below.
        Class<?>[] kinds = {MotorFragment.class, MemoryFragment.class, MotorFragment.class, Alarm_fragment.class};
        int[] menuOfPage = {R.id.btn_menu_single_motor, R.id.btn_menu_memory, R.id.btn_menu_dual_motor, R.id.btn_menu_alarm};
        // Counting down leaves page 0, the single motor page, shown when man_img is checked after
        // the loop.
        for (int page = 3; page >= 0; page--) {
            remote.findViewById(menuOfPage[page]).performClick();
            Host.idle();
            assertEquals(page, pager.getCurrentItem());
            assertTrue(kinds[page].isInstance(remote.getCurrentFragment()));
            assertTrue(image(remote, menuOfPage[page]).endsWith("_active"));
        }
        assertEquals("man", Host.drawableName(remote.getCurrentFragment().getView().findViewById(R.id.man_img)));
        remote.findViewById(R.id.btn_menu_dual_motor).performClick();
        Host.idle();
        assertEquals("dualman", Host.drawableName(remote.getCurrentFragment().getView().findViewById(R.id.man_img)));

        // Recreated (after a rotation, say), it keeps its pages.
        controller.recreate();
        remote = (RemoteLegacyActivity) controller.get();
        remote.findViewById(R.id.btn_menu_memory).performClick();
        Host.idle();
        assertTrue(remote.getCurrentFragment() instanceof MemoryFragment);
    }

    private static String image(android.app.Activity activity, int id) {
        // drawableName gives an empty string for an image not created from a resource, so such a
        // button fails the name checks.
        return Host.drawableName((ImageButton) activity.findViewById(id));
    }
}
