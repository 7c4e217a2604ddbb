/*
 * Shows two memory-slot buttons and reports which slot is chosen. A tap counts only while the host
 * reports a bonded device, and it toggles the choice between slot 0, slot 1 and none (-1). The
 * chosen button is marked selected and the choice goes to the listener. Help mode shows two info
 * markers whose clicks ask the listener for long help text. The host must be a RemoteActivity that
 * implements OnFragmentInteractionListener.
 */
package com.zentevan.svane.svaneremote.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;

public class Memory_fragment extends BaseFragment implements View.OnClickListener{

    private static final String TAG = "Memory_fragment";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    private boolean help_mode;

    private OnFragmentInteractionListener mListener;
    private RemoteActivity Parent;
    /**
     * -1 means no slot is chosen, 0 the first button and 1 the second.
     */
    public int selectedMemory = -1;

    public Memory_fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Memory_fragment.
     */
    public static Memory_fragment newInstance(boolean help) {
        Memory_fragment fragment = new Memory_fragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, help);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            help_mode = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_memory, container, false);

        view.findViewById(R.id.btn_memory_save_1).setOnClickListener(this);

        view.findViewById(R.id.btn_memory_save_2).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If either cast fails, the rethrown exception names the listener interface.
            mListener = (OnFragmentInteractionListener) context;
            Parent = (RemoteActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void update() {

    }

    public void showHelp(boolean help){
        help_mode = help;
        int vis = View.GONE;
        if(help_mode){
            vis = View.VISIBLE;
        }
        // Needs the view to exist, since both markers are found through getView().
        getView().findViewById(R.id.info_memory_save1).setVisibility(vis);
        getView().findViewById(R.id.info_memory_save2).setVisibility(vis);
    }

    public void showExtendedHelpClick(View view) {
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.info_memory_save1:
                    mListener.showExtendedHelp(R.string.info_memory1_long);
                    break;

                case R.id.info_memory_save2:
                    mListener.showExtendedHelp(R.string.info_memory2_long);
                    break;
            }
        }
    }

    /**
     * Both buttons are cleared first, so that at most one is marked after setSelectedMemory.
     */
    public void deselectMemory(){
        RelativeLayout layout;
        layout = (RelativeLayout) getView().findViewById(R.id.btn_memory_save_1);
        RelativeLayout layout2;
        layout2 = (RelativeLayout) getView().findViewById(R.id.btn_memory_save_2);

        layout.setSelected(false);
        layout2.setSelected(false);
    }

    private int READ_POSITION = 4;

    /**
     * A tap on the chosen slot clears it, and a tap on the other slot switches to it. For example,
     * from 0, save_1 gives -1 and save_2 gives 1. An unknown id leaves the value unchanged.
     */
    private void setSelectedMemory(int id){
        switch (id) {
            case R.id.btn_memory_save_1:
                Logger.e(TAG, "***************MEMORY_FRAGMENT1");
                if(selectedMemory != 0)
                    selectedMemory = 0;
                else
                    selectedMemory = -1;
                break;
            case R.id.btn_memory_save_2:
                Logger.e(TAG, "***************MEMORY_FRAGMENT2");
                if(selectedMemory != 1)
                    selectedMemory = 1;
                else
                    selectedMemory = -1;
                break;
        }

        deselectMemory();
        // Marks the tapped button only when a slot remains chosen, so a second tap on the same
        // slot leaves both unmarked.
        getView().findViewById(id).setSelected((selectedMemory != -1));
        getView().invalidate();
        // The listener also receives -1 when the choice is cleared.
        if (mListener != null)
            mListener.memorySelected(selectedMemory);

    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while no device is bonded, and the selection stays unchanged.
        if (Parent.isDeviceBonded()) {
            setSelectedMemory(view.getId());
        }
    }


}
