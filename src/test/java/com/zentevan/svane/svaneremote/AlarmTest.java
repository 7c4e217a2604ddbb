/*
 * Robolectric tests of the alarm page, on both RemoteActivity and RemoteLegacyActivity. Setting a
 * time through the page's TimePickerDialog must schedule an RTC_WAKEUP alarm on the shadow
 * AlarmManager, and tapping the same button again must cancel it. When that alarm's PendingIntent
 * fires, PopupActivity must open and loop the stored sound until OK or Back. AlarmPicker previews
 * a sound and hands the chosen one back for the remote to store. Every test starts from start(),
 * which opens RemoteActivity on the alarm page, and the players list collects each MediaPlayer in
 * creation order.
 */
package com.zentevan.svane.svaneremote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.activities.PopupActivity;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.protocol.AlarmPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting and cancelling the alarm, the alarm ringing, picking its sound. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Filled by the create listener set in start(), in creation order, so the last element is
     * always the player created most recently, whether by the popup or by the picker's preview.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Holds only the remote opened last; open() overwrites it, so tests that switch remotes
     * destroy the current one first to leave nothing running.
     */
    private ActivityController<? extends Activity> controller;
    private Activity remote;

    @Before
    public void start() {
        // A new process: the remotes fetch their alarm manager afresh.
        RemoteActivity.alarmManager = null;
        RemoteLegacyActivity.alarmManager = null;
        Host.bluetoothOn();
        Host.bindBedService();
        Host.soundOn();
        // Registered before the first remote opens so that no player created during the test is
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(RemoteActivity.class);
    }

    @After
    public void close() {
        // Tears down only the current remote; popups and pickers built inside a test are not
        // destroyed here.
        controller.pause().stop().destroy();
    }

    private void open(Class<? extends Activity> kind) {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // clicks that follow.
        controller = Robolectric.buildActivity(kind).setup();
        remote = controller.get();
        Host.idle();
        // Switches to the alarm page, which holds btn_set_alarm, btn_set_alarm_img and
        // btn_select_alarm_sound.
        remote.findViewById(R.id.btn_menu_alarm).performClick();
        Host.idle();
    }

    private ShadowAlarmManager alarms() {
        // Looked up on each call, so after a reopen it follows the new remote.
        return shadowOf((AlarmManager) remote.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sets the alarm through the page's button and the time picker. */
    private void setAlarm(int hour, int minute) {
        remote.findViewById(R.id.btn_set_alarm).performClick();
        // The cast holds only if the click put up a TimePickerDialog as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private String alarmIcon() {
        // The icon's drawable name is read as the alarm's state, either "alarm_active" or
        // "alarm_inactive".
        return Host.drawableName(remote.findViewById(R.id.btn_set_alarm_img));
    }

    @Test
    public void setSchedulesThePickedTimeTapCancelsItAndTheStateIsKept() {
        Calendar soon = Calendar.getInstance();
        // Two hours ahead can cross midnight: at 23:10 the picker gets 01:10, and the expected
        // trigger, still in soon, is already tomorrow.
        soon.add(Calendar.HOUR_OF_DAY, 2);
        setAlarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The picker works in whole minutes, so the expected trigger drops seconds and
        // milliseconds: 14:37:52.310 becomes 14:37:00.000.
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        assertEquals(soon.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals("com.zentevan.svane.svaneremote", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("alarm_active", alarmIcon());

        // A full destroy and reopen shows that the active state outlives the activity.
        controller.pause().stop().destroy();
        open(RemoteActivity.class);
        assertEquals("alarm_active", alarmIcon());

        // While the alarm is on, this tap cancels it instead of opening the picker.
        remote.findViewById(R.id.btn_set_alarm).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(alarm.operation).isCanceled());
        assertEquals("alarm_inactive", alarmIcon());
    }

    @Test
    public void aTimeAlreadyPastMovesToTheNextDayOnTheLegacyRemoteToo() {
        controller.pause().stop().destroy();
        open(RemoteLegacyActivity.class);
        Calendar past = Calendar.getInstance();
        // One minute in the past moves to tomorrow: at 10:15 the pick is 10:14, and 10:14 the next
        // day is expected. At 00:00 the pick is 23:59, which is still ahead today, and yesterday's
        // 23:59 plus a day gives that same time.
        past.add(Calendar.MINUTE, -1);
        setAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        past.set(Calendar.SECOND, 0);
        past.set(Calendar.MILLISECOND, 0);
        past.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(past.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        // Formatted with the default locale, like the toast it is compared to.
        assertEquals("Alarm set to: " + new SimpleDateFormat("EEE, d MMM HH:mm").format(past.getTime()),
                ShadowToast.getTextOfLatestToast());

        remote.findViewById(R.id.btn_set_alarm).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmOpensThePopupWhichRingsTheStoredSoundUntilOk() throws Exception {
        remote.findViewById(R.id.btn_select_alarm_sound).performClick();
        // Feeds the activity result straight into the remote, with R.raw.trumpet_alarm under
        // RemoteActivity.ALARM, without running AlarmPicker.
        shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RemoteActivity.ALARM, R.raw.trumpet_alarm));
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        setAlarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        // The remote is paused and stopped, as if in the background, when the alarm fires.
        controller.pause().stop();

        alarms().getNextScheduledAlarm().operation.send();
        Host.idle();
        // The popup start is recorded on the application's shadow, not the remote's, because the
        // PendingIntent starts it.
        Intent popupIntent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        assertEquals(popup.getString(R.string.wake_up), ((TextView) popup.findViewById(R.id.alarm_text)).getText().toString());
        // The newest player is the one the popup has just created.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(R.raw.trumpet_alarm, shadowOf(player).getSourceResId());

        popup.findViewById(R.id.alarn_btn_ok).performClick();
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(popup.isFinishing());
        // Coming back to the front, the remote shows that OK has turned the alarm off.
        controller.restart().resume();
        Host.idle();
        assertEquals("alarm_inactive", alarmIcon());
        assertFalse(((RemoteActivity) remote).isAlarmOn());

        // Left with Back, the popup stops ringing and the alarm is over, as with OK.
        setAlarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        controller.pause().stop();
        // Rebuilt from the saved popupIntent rather than from a new firing; the new popup creates
        // a new player, which is taken after setup().
        ActivityController<PopupActivity> again = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup();
        player = players.get(players.size() - 1);
        again.get().onBackPressed();
        again.pause().stop().destroy();
        assertFalse(shadowOf(player).isReallyPlaying());
        controller.restart().resume();
        Host.idle();
        assertEquals("alarm_inactive", alarmIcon());
    }

    @Test
    public void pickerPreviewsAndTheLegacyRemoteStoresAndChecksTheSelectedSound() {
        controller.pause().stop().destroy();
        open(RemoteLegacyActivity.class);
        remote.findViewById(R.id.btn_select_alarm_sound).performClick();
        Intent pick = shadowOf(remote).getNextStartedActivityForResult().intent;
        // Built from the recorded intent, so the picker receives whatever extras the legacy remote
        // passed.
        ActivityController<AlarmPicker> pickerController = Robolectric.buildActivity(AlarmPicker.class, pick).setup();
        AlarmPicker picker = pickerController.get();
        ListView list = picker.findViewById(R.id.alarm_picker_list);
        // Seven sounds are listed; position 3 is later expected to be R.raw.song_of_birds.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        MediaPlayer preview = players.get(players.size() - 1);
        assertTrue(preview.isPlaying());
        // Unlike the popup's player, the preview plays once and does not loop.
        assertFalse(preview.isLooping());

        picker.findViewById(R.id.btn_select_alarm_picker).performClick();
        assertFalse(shadowOf(preview).isReallyPlaying());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is passed back to the remote by hand; the remote stores the resource
        // id in the default shared preferences, and 0 would mean nothing was stored.
        shadowOf(remote).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(R.raw.song_of_birds, PreferenceManager.getDefaultSharedPreferences(remote)
                .getInt(remote.getString(R.string.pref_alarm_sound), 0));

        AlarmPicker again = Robolectric.buildActivity(AlarmPicker.class, pick).setup().get();
        // A second picker opened with the same intent shows the stored sound checked at position
        // 3.
        assertEquals(3, ((ListView) again.findViewById(R.id.alarm_picker_list)).getCheckedItemPosition());
    }

    @Test
    public void backLeavesThePickerWithoutASoundAndStopsThePreview() {
        remote.findViewById(R.id.btn_select_alarm_sound).performClick();
        Intent pick = shadowOf(remote).getNextStartedActivityForResult().intent;
        AlarmPicker picker = Robolectric.buildActivity(AlarmPicker.class, pick).setup().get();
        ((ListView) picker.findViewById(R.id.alarm_picker_list)).performItemClick(null, 1, 1);
        // Back returns RESULT_CANCELED, so the remote receives no sound, and stops the preview
        // started by the tap on position 1.
        picker.onBackPressed();
        assertFalse(shadowOf(players.get(players.size() - 1)).isReallyPlaying());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
