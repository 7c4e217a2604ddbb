/*
 * Pages are made when the pager first asks for them. getItem turns a position into a new fragment
 * carrying the help flag held at that moment, and FragmentPagerAdapter reuses a fragment once it
 * has been made. Any position besides the three named constants yields the alarm page.
 */
package com.zentevan.svane.svaneremote.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.fragments.Alarm_fragment;
import com.zentevan.svane.svaneremote.fragments.BedSelectFragment;
import com.zentevan.svane.svaneremote.fragments.Memory_fragment;
import com.zentevan.svane.svaneremote.fragments.Single_motor_fragment;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

/**
 * The four pages of the BLE remote, in the order of RemoteActivity.FRAGMENT_*. Pages made after
 * setHelp start with that help flag.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private boolean help;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case RemoteActivity.FRAGMENT_SINGLE:
                return Single_motor_fragment.newInstance(help, BedProtocol.MODE_SINGLE);
            case RemoteActivity.FRAGMENT_MEMORY:
                return Memory_fragment.newInstance(help);
            case RemoteActivity.FRAGMENT_BED_SELECT:
                return BedSelectFragment.getInstance(help);
            // The fourth position and any other unlisted value fall through to the alarm page,
            // while getCount limits the pager to four positions.
            default:
                return Alarm_fragment.newInstance(help);
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem and the RemoteActivity.FRAGMENT_* values.
        return 4;
    }
}
