package com.zentevan.svane.svaneremote;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.svane.svaneremote.services.BedBleService;
import com.zentevan.svane.svaneremote.stubs.StandInBleBed;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part, which Robolectric does not do by itself: Bluetooth on, BedBleService bound with
 * its real binder, and reading back what a screen shows.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        shadow.setEnabled(true);
        shadow.setState(BluetoothAdapter.STATE_ON);
        return adapter;
    }

    /** Makes bindService hand out the real BedBleService's binder, as Android would. */
    public static BedBleService bindBedService() {
        BedBleService service = Robolectric.setupService(BedBleService.class);
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BedBleService.class), service.onBind(null));
        return service;
    }

    /** Lets the media framework play the app's raw sounds (each lasts half a second). */
    public static void soundOn() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (posted and delayed work runs). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The stand-in beds of the BLE remote: a new bed and an old "JMC" bed. */
    public static StandInBleBed[] bleBeds(BluetoothAdapter adapter) {
        return new StandInBleBed[]{
                new StandInBleBed(adapter, "C0:FF:EE:00:00:10", "SVANE BED", -60),
                new StandInBleBed(adapter, "C0:FF:EE:00:00:20", "SVANE JMC", -75)};
    }

    /** The beds advertise to the scans that run, and the main looper runs what is due. */
    public static void settle(StandInBleBed... beds) {
        idle();
        for (StandInBleBed bed : beds) {
            bed.advertise();
        }
        idle();
    }

    /** One line per visible view with an id: its id and its text or image. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String line = "  " + name(view.getId());
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line += " \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                line += " [" + drawableName((ImageView) view) + "]";
            }
            out.append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Of a pager's pages only the one it shows
                if (!(group instanceof ViewPager)
                        || group.getChildAt(i).getLeft() == ((ViewPager) group).getCurrentItem() * group.getWidth()) {
                    describe(group.getChildAt(i), out);
                }
            }
        }
    }

    /** The resource name of the image an ImageView shows. */
    public static String drawableName(ImageView view) {
        int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        return res > 0 ? name(res) : "";
    }

    public static String name(int id) {
        return app().getResources().getResourceEntryName(id);
    }

    /** Lays the window out at 360 x 640 and writes it as a PNG (needs GraphicsMode NATIVE). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
