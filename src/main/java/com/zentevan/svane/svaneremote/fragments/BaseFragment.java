/*
 * Base for fragments; each subclass must supply refresh, help visibility and extended-help click
 * handling.
 */
package com.zentevan.svane.svaneremote.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    public BaseFragment() {

    }

    public abstract void update();

    public abstract void showExtendedHelpClick(View v);

    public abstract void showHelp(boolean visibility);

}
