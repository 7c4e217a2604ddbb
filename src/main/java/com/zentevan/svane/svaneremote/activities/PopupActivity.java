package com.zentevan.svane.svaneremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.helpers.SoundPlayer;

/**
 * Alarm popup. It plays the selected alarm sound while it shows, until the user presses OK, then
 * closes.
 */
public class PopupActivity extends Activity {
    SoundPlayer player;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        player = SoundPlayer.getInstance();
        String alarm_description = getString(R.string.wake_up);
        ((TextView)findViewById(R.id.alarm_text)).setText(alarm_description);


        findViewById(R.id.alarn_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(getBaseContext(), RemoteActivity.class);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The alarm flag is cleared before the sound stops, so the stored state no longer
            // reports an active alarm once the popup is gone.
            editor.putBoolean(getString(R.string.pref_alarm), false);
            editor.commit();
                player.stopSound();
            finish();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Uses R.raw.old_alarm when no alarm sound has been picked yet.
        int alarm_resource = sharedPreferences.getInt(getString(R.string.pref_alarm_sound), R.raw.old_alarm);
        // Runs on every resume, so the sound starts again whenever the popup comes back to the
        // foreground.
        player.playSound(this, alarm_resource, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Left with OK, Back or Home: the sound stops, and onResume starts it again if the popup
        // comes back. Closed with Back, the alarm has rung, as with OK.
        player.stopSound();
        if (isFinishing()) {
            PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                    .putBoolean(getString(R.string.pref_alarm), false).commit();
        }
    }
}
