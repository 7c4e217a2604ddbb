package com.zentevan.svane.svaneremote.dfu;

import android.app.Activity;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's firmware update service: the DFU library does the transfer, and its notification
 * leads back to the remote.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return RemoteActivity.class;
    }
}
