/*
 * Stand-in for the Android device and its launcher (not part of the app): runs the app under
 * Robolectric as Android and a user would. The game's server stand-in runs, the storage permission
 * is granted, wifi is up, the storage has free space; MainActivity is created and resumed, the
 * connectivity broadcast is delivered as Android does on registering, and the main looper runs
 * until the screen finishes or a minute passes. Each change of the screen's texts, each toast
 * and dialog, and each activity that the app starts is printed.
 *
 * mvn -q test -Dtest=Launcher [-Dorientation=land] [-Dstandin.data=FOLDER]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.mitanor.downloadzipsdk.MainActivity;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity under Robolectric on a fixed device: permissions granted, one network state
 * and a fixed amount of free space. No user input is ever given, so nothing is tapped or typed and
 * the screen changes only by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The permission granted, the network (-1 none, 0 mobile data, 1 wifi), 2 GiB free, obb folders. */
    public static void prepareDevice(int network) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setNetwork(network);
        // Free space is fixed: 1 << 19 available blocks of Robolectric's 4096-byte StatFs block
        // give 2 GiB on every run, whatever the host disk holds.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowEnvironment.addExternalDir("emulated");
    }

    public static void setNetwork(int network) {
        NetworkInfo info = network < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                network == 1 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** The connectivity broadcast, as Android sends it on a change and, queued, on registering. */
    public static void sendNetworkBroadcast() {
        // Sent once and without extras. Android's connectivity broadcast is sticky: it reaches
        // each receiver when that receiver registers and carries extras such as
        // EXTRA_NO_CONNECTIVITY when offline. Here only receivers registered by the time it is
        // delivered see it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper until done or about millis have passed; true when done. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean(); waited += 5) {
            if (waited >= millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    private MainActivity activity;
    private int toasts, buttonShown = -1;
    private Dialog dialog;

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File(System.getProperty("standin.data")));
        try {
            RuntimeEnvironment.setQualifiers("land".equals(System.getProperty("orientation")) ? "land" : "port");
            prepareDevice(1);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            sendNetworkBroadcast();
            activity = controller.get();
            if (activity.titleView != null) {
                watch("title", activity.titleView);
                watch("percent", activity.progressNumView);
                watch("summary", activity.summaryView);
                watch("button", activity.downloadButton);
            }
            controller.start().resume().visible();
            runUntil(() -> {
                report();
                return activity.isFinishing();
            }, 60_000);
            report();
            System.out.println(activity.isFinishing() ? "the screen finished" : "the screen is still open");
        } finally {
            server.stop();
        }
    }

    /** Prints what changed beside the texts: toasts, dialogs, the button shown or hidden, activities started. */
    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getLatestDialog() != dialog) {
            dialog = ShadowDialog.getLatestDialog();
            TextView button = dialog.getWindow().getDecorView().findViewWithTag("btn");
            System.out.println("dialog: button \"" + button.getText() + "\", cancelable " + shadowOf(dialog).isCancelable());
        }
        if (activity.downloadButton != null && activity.downloadButton.getVisibility() != buttonShown) {
            buttonShown = activity.downloadButton.getVisibility();
            System.out.println("button: " + (buttonShown == View.VISIBLE ? "shown" : "hidden"));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + (started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
        }
    }

    private void watch(String name, TextView view) {
        System.out.println(name + ": " + view.getText());
        String[] last = {view.getText().toString()};
        onText(view, text -> {
            report();
            if (!text.equals(last[0])) {
                last[0] = text;
                System.out.println(name + ": " + text);
            }
        });
    }

    /** Hands each text that the view shows from now on to seen. */
    public static void onText(TextView view, Consumer<String> seen) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                seen.accept(s.toString());
            }
        });
    }
}
