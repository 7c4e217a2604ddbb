/*
 * Lists nearby Bluetooth LE beds, strongest signal first, in a swipe-to-refresh list, and lets the
 * user connect to or save a bed. The scan callback keeps results whose name matches a bed name
 * from resources and feeds them to a private adapter. How each row is drawn comes from the host
 * RemoteActivity's ConnectedDevices, KnownDevices and devicesToUpdate. Scanning starts through the
 * listener in onResume and on each swipe, and stops in onPause and onDetach. onAttach must run
 * before onCreateView, because it builds the adapter that the list binds.
 */
package com.zentevan.svane.svaneremote.fragments;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.helpers.BedBleHandler;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.objects.Bed;
import com.zentevan.svane.svaneremote.objects.BluetoothDeviceRssi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BedSelectFragment extends BaseFragment {

    private static final String TAG = "BedSelectFragment";

    private static final String ARG_PARAM1 = "param1";

    /**
     * Set by every newInstance call, so it holds the most recently created fragment that
     * getInstance hands out.
     */
    private static BedSelectFragment instance;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    public  SwipeRefreshLayout swipeRefresh;
    private RemoteActivity Parent;
    private BedSelectedEvent mListener;
    private ListView device_list;
    public boolean help_mode;

    public static BedSelectFragment newInstance(boolean help) {
        BedSelectFragment fragment = new BedSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, help);
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }

    /**
     * The help flag is used only when no instance exists yet. After that the stored fragment is
     * returned with whatever help mode it already has.
     */
    public static BedSelectFragment getInstance(boolean help) {
        if (instance == null)
            instance = newInstance(help);
        return instance;
    }

    public BedSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            help_mode = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bed_select, container, false);
        device_list = (ListView) view.findViewById(R.id.device_list);
        device_list.setAdapter(mLeDeviceListAdapter);
        // Restyles connect buttons for rows the adapter already holds. The list has no children
        // yet, so each row gets a freshly built view from getViewByPosition.
        update();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.i(TAG, "onRefresh called from SwipeRefreshLayout");

                // A swipe restarts the scan with the same callback that onResume uses.
                mListener.requestLEScan(true, mLeScanCallback);

                // The spinner is hidden at once and does not wait for scan results; onScanFailed
                // clears it as well.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.svane_text_color,
                R.color.svane_text_color,
                R.color.svane_text_color);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // mListener is set only when the host implements BedSelectedEvent. The
            // ClassCastException can come only from the RemoteActivity cast on the next line.
            if(context instanceof BedSelectedEvent) {
                mListener = (BedSelectedEvent) context;
            }
            Parent = (RemoteActivity) context;
            // The adapter is created here rather than in onCreate, so it exists before
            // onCreateView binds it to the list.
            mLeDeviceListAdapter = new LeDeviceListAdapter();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BedSelectedEvent");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The scan is stopped while the listener is still set, because the next line clears it.
        mListener.requestLEScan(false, mLeScanCallback);
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops scanned beds that are not connected and keeps connected ones. The service's
        // connected devices are then added back, and duplicates are skipped by addDevice; a remote
        // made anew has not bound the service yet, and has none to add.
        clearDeviceList();

        ArrayList<BluetoothDevice> connectedDevices = Parent.bedService == null
                ? new ArrayList<BluetoothDevice>() : Parent.bedService.getConnectedDevices();
        for (int i = 0; i < connectedDevices.size(); i++) {
            addDevice(connectedDevices.get(i), -1);
        }

        // Paired with the stop in onPause, so scanning runs only while the fragment is resumed.
        mListener.requestLEScan(true, mLeScanCallback);
    }

    @Override
    public void onPause() {
        super.onPause();

        mListener.requestLEScan(false, mLeScanCallback);
    }

    /**
     * Needs the view to exist, since it looks up bed_info through getView().
     */
    public void showHelp(boolean help) {
        help_mode = help;
        int vis = View.GONE;
        if (help_mode) {
            vis = View.VISIBLE;
        }
        ((RelativeLayout) getView().findViewById(R.id.bed_info)).setVisibility(vis);
    }

    /**
     * Only the bed_info id is handled. Clicks from other views, or any click while the listener is
     * null, do nothing.
     */
    public void showExtendedHelpClick(View view) {
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.bed_info:
                    mListener.showExtendedHelp(R.string.info_bed_select_long);
                    break;
            }
        }
    }

    public void showRefresh(boolean value){
        swipeRefresh.setRefreshing(value);
    }

    /**
     * Callbacks the host activity provides: connect to an address, start or stop a scan with a
     * given callback, save an address, and show long help text by string resource.
     */
    public interface BedSelectedEvent {

        void deviceSelected(String address);

        void requestLEScan(boolean enable, ScanCallback mLeScanCallback);

        void saveDevice(String deviceAddress);

        void showExtendedHelp(int text);
    }


    /**
     * Holds the scanned beds with their signal values and draws one row per bed. Its
     * notifyDataSetChanged sorts before redrawing, so the rows stay in descending signal order.
     */
    private class LeDeviceListAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<BluetoothDeviceRssi> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();

            mLeDevices = new ArrayList<>();
            mInflator = getLayoutInflater(null);
        }

        /**
         * Whether a repeat counts as a duplicate depends on BluetoothDeviceRssi's equals. When it
         * matches, the first entry and its signal value are kept.
         */
        public void addDevice(BluetoothDevice device, int rssi) {
            BluetoothDeviceRssi dev = new BluetoothDeviceRssi(device, rssi);
            if (!mLeDevices.contains(dev)) {
                mLeDevices.add(dev);
                System.out.println("*************************************Device added********************************");
            }
        }

        public void removeDevice(BluetoothDevice device) {
            // The probe carries rssi 0, so it finds a stored entry only to the extent that equals
            // ignores the signal value.
            BluetoothDeviceRssi dev = new BluetoothDeviceRssi(device, 0);
            if (mLeDevices.contains(dev)) {
                mLeDevices.remove(dev);
            }
        }

        public BluetoothDeviceRssi getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift whenever sorting reorders the rows.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view. Its child views are
            // cached in a ViewHolder stored as the tag, so later binds skip the lookups.
            if (view == null) {
                view = mInflator.inflate(R.layout.device_scan_obj_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceRssi = (ImageView) view.findViewById(R.id.signal_strength_image_view);
                viewHolder.btn_connect = (ImageButton) view.findViewById(R.id.btn_connect_device);
                viewHolder.btn_save = (ImageView) view.findViewById(R.id.ble_device_icon);
                viewHolder.deviceUpdate = (LinearLayout) view.findViewById(R.id.upgrade_layout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The adapter itself is the click handler for both buttons, and it tells them apart by
            // view id in onClick.
            viewHolder.btn_connect.setOnClickListener(this);
            viewHolder.btn_save.setOnClickListener(this);

            BluetoothDeviceRssi dev = mLeDevices.get(i);
            final BluetoothDevice device = dev.getBluetoothDevice();
            String deviceName = device.getName();

            // A name stored in KnownDevices overrides the advertised name. A null or empty result
            // shows "Unknown Device".
            if (Parent.KnownDevices.containsKey(device.getAddress())) {
                deviceName = Parent.KnownDevices.get(device.getAddress());
            }

            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText("Unknown Device");
            viewHolder.deviceAddress.setText(device.getAddress());
            if (Parent.devicesToUpdate.contains(device.getAddress())) {
                viewHolder.deviceUpdate.setVisibility(View.VISIBLE);
                viewHolder.deviceUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Parent.showDeviceUpdateDialog(device);
                    }
                });
            } else {
                // The listener is cleared as well, so a recycled row does not keep opening the
                // dialog for its previous device.
                viewHolder.deviceUpdate.setVisibility(View.GONE);
                viewHolder.deviceUpdate.setOnClickListener(null);
            }

            // Signal value to bar image. For example, -85 is not below -90 but is below -80, so it
            // shows signal2, and -68 falls into signal4. The -1 given to connected devices and
            // batch results is not below -30, so it shows signal6.
            if (dev.getRssi() < -90) {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal1);
            } else if (dev.getRssi() < -80) {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal2);
            } else if (dev.getRssi() < -70) {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal3);
            } else if (dev.getRssi() < -67) {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal4);
            } else if (dev.getRssi() < -30) {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal5);
            } else {
                viewHolder.deviceRssi.setImageResource(R.drawable.signal6);
            }

            // The address is stored as the tag so that onClick can pass it to deviceSelected.
            viewHolder.btn_connect.setTag(device.getAddress());

            // Connection state is tested with a Bed built from the address. This relies on Bed
            // equality matching on that address.
            if (Parent.ConnectedDevices.contains(new Bed(device.getAddress()))) {
                viewHolder.btn_connect.setImageResource(R.drawable.connected_active);
            } else {
                viewHolder.btn_connect.setImageResource(R.drawable.connected_inactive);
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            View parent = (View) v.getParent();


            switch (id) {
                case R.id.btn_connect_device:
                    // findViewById on v returns v itself because the ids match. The connect button
                    // hides itself until update() makes it visible again.
                    ImageButton imageButton = (ImageButton) v.findViewById(R.id.btn_connect_device);
                    imageButton.setVisibility(View.GONE);
                    mListener.deviceSelected((String) v.getTag());
                    break;

                case R.id.ble_device_icon:
                    // Climbs two levels from the save icon to the row root, whose tag is the
                    // ViewHolder, and reads the address from that row's text.
                    LinearLayout parent_upper = (LinearLayout) parent.getParent();
                    ViewHolder p = (ViewHolder) parent_upper.getTag();
                    mListener.saveDevice(p.deviceAddress.getText().toString());
                    break;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            sortDevices();
            super.notifyDataSetChanged();
        }

        private void sortDevices() {
            Collections.sort(mLeDevices, new BleBedComparator());
        }
    }

    /**
     * Makes every connect button visible again, undoing the hide done on click, and sets its image
     * from the connection state. Each connected row is passed to BedBleHandler.setDevice in list
     * order, so the last connected row in the list is set last. The final notify sorts the rows
     * and rebinds them.
     */
    @Override
    public void update() {
        for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
            View child = getViewByPosition(i, device_list);
            BluetoothDeviceRssi dev = mLeDeviceListAdapter.getDevice(i);
            String address = dev.getBluetoothDevice().getAddress();
            ((ImageButton) child.findViewById(R.id.btn_connect_device)).setVisibility(View.VISIBLE);

            if (Parent.ConnectedDevices.contains(new Bed(address))) {
                ((ImageButton) child.findViewById(R.id.btn_connect_device)).setImageResource(R.drawable.connected_active);
                BedBleHandler.setDevice(mLeDeviceListAdapter.getDevice(i).getBluetoothDevice());
            } else {
                ((ImageButton) child.findViewById(R.id.btn_connect_device)).setImageResource(R.drawable.connected_inactive);
            }

        }
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Visible rows are taken from the ListView's children. Other rows get a newly built adapter
     * view that is not shown on screen. For example, if the first visible row is 3 and there are 4
     * children, the last is 6, and position 5 maps to child index 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void addDevice(BluetoothDevice device, int rssi) {
        mLeDeviceListAdapter.addDevice(device, rssi);
        // Notifying sorts the list again, so the new device takes its place by signal strength.
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    public void clearDeviceList() {
        // Backwards, so that a removal does not move an entry not yet seen into its index.
        for (int i = mLeDeviceListAdapter.getCount() - 1; i >= 0; i--) {
            BluetoothDeviceRssi dev = mLeDeviceListAdapter.getDevice(i);
            BluetoothDevice device = dev.getBluetoothDevice();
            // Only rows whose address is not in the host's ConnectedDevices are removed, so
            // connected beds stay listed.
            if (!Parent.ConnectedDevices.contains(new Bed(device.getAddress()))) {
                mLeDeviceListAdapter.removeDevice(device);
            }
        }
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    public void updateView(View v) {
    }

    // View lookup cache

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        ImageView deviceRssi;
        ImageButton btn_connect;
        ImageView btn_save;
        LinearLayout deviceUpdate;
    }

    /**
     * Sorts by descending signal value. For example, -50 comes before -80, and the -1 entries come
     * before every real negative reading.
     */
    public class BleBedComparator implements Comparator<BluetoothDeviceRssi> {
        @Override
        public int compare(final BluetoothDeviceRssi ble1, final BluetoothDeviceRssi ble2) {
            if (ble1.getRssi() > ble2.getRssi()) {
                return -1;
            } else if (ble1.getRssi() < ble2.getRssi()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public ScanCallback getLeScanCallback() {
        return mLeScanCallback;
    }

    /**
     * Both result handlers post their work to the activity's UI thread, because they change the
     * adapter and redraw the list.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            Parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    Logger.e(TAG, "DEVICE NAME: " + device.getAddress() + " , " + device.getName());
                    String name = device.getName();
                    // A missing name becomes the literal text "null", so the membership test gets
                    // a string rather than null.
                    if (name == null)
                        name = "null";
                    // Only names listed in the ble_bed_names array are added. The notify runs
                    // either way.
                    if (Arrays.asList(
                            getContext().getResources().getStringArray(R.array.ble_bed_names)).contains(name))
                        mLeDeviceListAdapter.addDevice(result.getDevice(), result.getRssi());
                    mLeDeviceListAdapter.notifyDataSetChanged();

                    // Reconnect to a previously connected bed while fewer than two are connected
                    if (Parent.LastConnectedDevices.contains(device.getAddress()) &&
                            !Parent.ConnectedDevices.contains(new Bed(device.getAddress())) &&
                            Parent.ConnectedDevices.size() < RemoteActivity.MAX_CONNECTED_BEDS) {
                        mListener.deviceSelected(result.getDevice().getAddress());
                    }
                }
            });
        }

        // Batch results are matched against the single ble_bed_name string rather than the array.
        // They are added with -1, so they sort above measured readings, and they trigger no
        // reconnect.
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);

            Parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < results.size(); i++) {
                        BluetoothDevice device = results.get(i).getDevice();
                        String name = device.getName();
                        if (name == null)
                            name = "null";
                        if (name.equals(getString(R.string.ble_bed_name)))
                            mLeDeviceListAdapter.addDevice(device, -1);
                    }
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Logger.e(TAG, "Failed to scan LE devices. ErrorCode: " + errorCode);
            // A failed scan is only logged and the spinner is stopped; no retry is made here.
            swipeRefresh.setRefreshing(false);
        }
    };

}
