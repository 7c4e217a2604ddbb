/*
 * Lets the user choose an alarm sound. It lists the labels from the alarm_labels string array and
 * plays a preview of each tapped row through the shared SoundPlayer. On Select it returns the
 * matching raw resource id in the SELECTED_ALARM extra with RESULT_OK. getRawID maps a list
 * position to a sound, and it is used for the preview, for the result and for restoring the saved
 * choice. Each onResume checks the row whose sound matches the stored preference, and playback is
 * stopped before the activity finishes on both Select and back.
 */
package com.zentevan.svane.svaneremote.protocol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.helpers.SoundPlayer;

public class AlarmPicker extends Activity {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    private SoundPlayer player;
    private String[] alarm_names;
    /**
     * List position of the current choice; it starts at 0, which getRawID maps to old_alarm.
     */
    private int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_picker);

        player = SoundPlayer.getInstance();
        listView = (ListView) findViewById(R.id.alarm_picker_list);

        alarm_names = getResources().getStringArray(R.array.alarm_labels);
        adapter = new ArrayAdapter<>(this, R.layout.listview_object_simple, alarm_names);
        listView.setAdapter(adapter);

        Button btn_select = (Button) findViewById(R.id.btn_select_alarm_picker);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int alarm = getRawID(selectedId);
                Intent result = new Intent();
                result.putExtra("SELECTED_ALARM", alarm);
                setResult(Activity.RESULT_OK, result);
                player.stopSound();
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Recorded before the preview starts, so Select returns the last row tapped.
                selectedId = position;
                playAlarm(position);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        setSelectedFromPref();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (player != null) player.stopSound();
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    private void playAlarm(int pos) {
        player.playSound(this, getRawID(pos), false);
    }

    private void setSelectedFromPref() {
        // The preference stores a raw resource id, not a list position; with nothing stored it
        // defaults to old_alarm, the sound getRawID gives for position 0.
        int alarm = PreferenceManager.getDefaultSharedPreferences(getApplication()).getInt(getString(R.string.pref_alarm_sound), R.raw.old_alarm);
        // There is no break, so if several positions map to the stored id the last one stays
        // selected, e.g. position 0 and any position above 5 both give old_alarm.
        for (int i = 0; i < alarm_names.length; i++) {
            if (getRawID(i) == alarm) {
                selectedId = i;
                listView.setItemChecked(selectedId, true);
            }
        }
    }

    /**
     * Positions 1 to 5 name specific sounds, while 0, negatives and anything above 5 fall to
     * old_alarm; e.g. getRawID(3) gives song_of_birds.
     */
    private int getRawID(int id) {
        int alarm;
        switch (id) {
            case 1:
                alarm = R.raw.old_school_clock;
                break;
            case 2:
                alarm = R.raw.rise_and_shine;
                break;
            case 3:
                alarm = R.raw.song_of_birds;
                break;
            case 4:
                alarm = R.raw.trumpet_alarm;
                break;
            case 5:
                alarm = R.raw.wake_up;
                break;
            default:
                alarm = R.raw.old_alarm;
        }
        return alarm;
    }
}
