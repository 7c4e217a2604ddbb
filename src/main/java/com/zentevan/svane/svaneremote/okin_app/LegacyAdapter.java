/*
 * Legacy pages are built on demand: getItem turns a position into a new fragment made with the
 * help flag current at that call. Both motor pages come from MotorFragment, told apart only by the
 * mode passed in.
 */
package com.zentevan.svane.svaneremote.okin_app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentevan.svane.svaneremote.fragments.Alarm_fragment;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

/**
 * The four pages of the legacy remote: 0 single motor, 1 memory, 2 dual motor, 3 alarm. Pages
 * made after setHelp start with that help flag.
 */
public class LegacyAdapter extends FragmentPagerAdapter {

    private boolean help;

    public LegacyAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return MotorFragment.newInstance(help, BedProtocol.MODE_SINGLE);
            case 1:
                return MemoryFragment.newInstance(help);
            case 2:
                return MotorFragment.newInstance(help, BedProtocol.MODE_DUAL);
            // Position 3 and any other unlisted position give the alarm page, the same fragment
            // the BLE remote uses.
            default:
                return Alarm_fragment.newInstance(help);
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
