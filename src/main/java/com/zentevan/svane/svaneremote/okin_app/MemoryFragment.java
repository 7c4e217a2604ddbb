/*
 * Shows a relax button and two memory buttons, keeps at most one of them selected, and reports
 * each choice to the hosting activity. The host is captured in onAttach only when it is a
 * RemoteLegacyActivity, and it is dropped in onDetach. Every choice is reported through
 * memorySelected: 0 for relax, 1 and 2 for the memory slots, and -1 when the selected button is
 * clicked again. The help flag comes from the arguments built by newInstance. showHelp and update
 * change the inflated view afterwards, so they need onCreateView to have run first.
 */
package com.zentevan.svane.svaneremote.okin_app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.fragments.BaseFragment;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;

/**
 * Fragment with the relax and memory buttons.
 * Only {@link RemoteLegacyActivity} is used as the
 * {@link OnFragmentInteractionListener} for interaction events.
 * Use the {@link MemoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MemoryFragment extends BaseFragment implements View.OnClickListener{
    static final private String TAG = MemoryFragment.class.getSimpleName();

    /**
     * Bundle key for the help flag. newInstance writes it and onCreate reads it back, so both must
     * use this same key.
     */
    private static final String ARG_HELP = "HELP";

    /**
     * Whether the info icons should be visible. It is set from the arguments in onCreate and again
     * by showHelp.
     */
    private boolean showingHelp;
    /**
     * Stays null when the host is not a RemoteLegacyActivity and after detach, so every callback
     * checks it for null first.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The three buttons are kept as fields so onClick and update can set all their selections
     * together. They are only assigned in onCreateView.
     */
    private View relax;
    private View mem1;
    private View mem2;


    public MemoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MemoryFragment.
     */
    public static MemoryFragment newInstance(boolean help) {
        MemoryFragment fragment = new MemoryFragment();
        Bundle args = new Bundle();
        // Values passed in the arguments Bundle are restored when the system re-creates the
        // fragment, which constructor parameters would not be.
        args.putBoolean(ARG_HELP,help);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, showingHelp keeps its default of false.
            showingHelp = getArguments().getBoolean(ARG_HELP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_legacy_memory, container, false);

        relax = v.findViewById(R.id.btn_memory_relax);
        mem1 = v.findViewById(R.id.btn_memory_save_1);
        mem2 = v.findViewById(R.id.btn_memory_save_2);

        relax.setOnClickListener(this);
        mem1.setOnClickListener(this);
        mem2.setOnClickListener(this);


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {// Only RemoteLegacyActivity is used as the callback
            // Any other host leaves mListener null. Clicks then only reach the deselect path in
            // onClick.
            if(context instanceof RemoteLegacyActivity)
                mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops callbacks into an activity this fragment is no longer
        // attached to.
        mListener = null;
    }

    @Override
    public void showHelp(boolean isShowingHelp) {
        showingHelp = isShowingHelp;

        int visibility = showingHelp? View.VISIBLE:View.GONE;
        // The info views are looked up through getView(), so this must only be called while the
        // fragment's view exists.
        getView().findViewById(R.id.info_memory_relax).setVisibility(visibility);
        getView().findViewById(R.id.info_memory_save1).setVisibility(visibility);
        getView().findViewById(R.id.info_memory_save2).setVisibility(visibility);
    }

    @Override
    public void showExtendedHelpClick(View view) {
        if(mListener!=null)
        {
            // Maps each info icon to its long help text. An id not listed here is ignored.
            switch (view.getId())
            {
                case R.id.info_memory_relax:
                    mListener.showExtendedHelp(R.string.info_relax_long); break;
                case R.id.info_memory_save1:
                    mListener.showExtendedHelp(R.string.info_memory1_long); break;
                case R.id.info_memory_save2:
                    mListener.showExtendedHelp(R.string.info_memory2_long); break;
            }
        }
    }

    @Override
    public void update() // Clears the selection of all memory buttons
    {
        relax.setSelected(false);
        mem1.setSelected(false);
        mem2.setSelected(false);
    }

    @Override
    public void onClick(View view) {

        // Clicking the already selected button clears it and reports -1. This branch clears the
        // selection even when mListener is null, while the select branch below changes nothing
        // without a listener.
        if(view.isSelected()) // Toggle selected state
        {
            view.setSelected(false);
            if(mListener!=null)
                mListener.memorySelected(-1);
        }else
        {
            switch (view.getId())
            {
                case R.id.btn_memory_relax:
                    if(mListener!=null)
                    {
                        // The other two buttons are cleared so that only one stays selected. For
                        // example, clicking mem1 while relax is selected leaves only mem1 selected
                        // and reports 1.
                        mListener.memorySelected(0);
                        relax.setSelected(true);
                        mem1.setSelected(false);
                        mem2.setSelected(false);
                    }
                    break;
                case R.id.btn_memory_save_1:
                    Logger.e(TAG, "***************MEMORYFRAGMENT1");
                    if(mListener!=null)
                    {
                        mListener.memorySelected(1);
                        relax.setSelected(false);
                        mem1.setSelected(true);
                        mem2.setSelected(false);
                    }
                    break;
                case R.id.btn_memory_save_2:
                    Logger.e(TAG, "***************MEMORYFRAGMENT2");
                    if(mListener!=null)
                    {
                        mListener.memorySelected(2);
                        relax.setSelected(false);
                        mem1.setSelected(false);
                        mem2.setSelected(true);
                    }
                    break;
            }


        }
    }


}
