package it.infofactory.arblu.ecodry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import it.infofactory.arblu.ecodry.activities.MainActivity;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.stubs.DryingMachine;
import it.infofactory.stubs.WarrantyServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does and plays the user's and the system's part: grants the
 * permissions it asks for, answers the Bluetooth-enable request, lets time pass, reads the screen
 * (the activity and every dialog showing) and taps, types and goes back. The start command and the
 * tests both drive the app through it.
 */
public class AppDriver {

    /** The machine's serial number in the tests and the start. */
    public static final long SERIAL = 12345678L;
    private static WarrantyServer runningServer;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** The drying machine near the phone, switched off until powerOn. */
    public DryingMachine machine;
    /** The warranty web service, which the app reaches through the JVM's HTTPS proxy settings. */
    public WarrantyServer warranty;
    private ShadowActivity.PermissionsRequest answeredRequest;

    /** Opens the app with Bluetooth off and answers its requests; the splash is still showing. */
    public AppDriver start() {
        if (runningServer != null) {
            runningServer.stop();
        }
        runningServer = warranty = new WarrantyServer();
        try {
            System.setProperty("javax.net.ssl.trustStore", "target/warranty.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(warranty.start(0)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        machine = new DryingMachine(SERIAL, "Ecodry");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        answerSystem();
        return this;
    }

    /** Grants a pending permission request and turns Bluetooth on when the app asks for it. */
    public void answerSystem() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent intent = shadow.peekNextStartedActivityForResult() == null ? null
                : shadow.peekNextStartedActivityForResult().intent;
        if (intent != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadow.getNextStartedActivityForResult();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadow.receiveResult(intent, Activity.RESULT_OK, null);
        }
    }

    /** Lets the given seconds pass on the main looper, giving background threads time to answer. */
    public AppDriver waitSeconds(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 10));
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
            drawFrame();
        }
        return this;
    }

    /** Draws every window once, as the screen does each frame: running animations (the drawer's) step on. */
    private void drawFrame() {
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                // View animations step by the frame's drawing time, which the window sets before it draws.
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /**
     * Switches the machine on, taps the listed row with the given name and waits until the machine
     * is loaded and the warranty check after it has answered.
     */
    public AppDriver connect(String name) {
        machine.powerOn();
        waitSeconds(3).tap(name);
        return waitUntil(() -> !activity.isShowingActivity()
                && WarrantyManager.getInstance(activity).getWarranties().containsKey(machine.getAddress()), 40);
    }

    /** Lets time pass until the condition holds, for at most the given seconds. */
    public AppDriver waitUntil(BooleanSupplier condition, double seconds) {
        for (double waited = 0; waited < seconds && !condition.getAsBoolean(); waited += 0.1) {
            waitSeconds(0.1);
        }
        return this;
    }

    /** The windows a person sees, topmost first: showing dialogs, then the activity. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** Every visible view, topmost window first. */
    public List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            collect(root, views);
        }
        return views;
    }

    private void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (group instanceof DrawerLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0
                        && !((DrawerLayout) group).isDrawerOpen(child)) {
                    continue;
                }
                collect(child, views);
            }
        }
    }

    /** The id's entry name of a view, or "" when it has none. */
    public static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** One line for each visible view that shows text or that a person can press. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        for (View view : visibleViews()) {
            String line = describe(view);
            if (line != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    private String describe(View view) {
        String id = idName(view);
        String marks = (view.isSelected() ? " selected" : "") + (view.isEnabled() ? "" : " disabled");
        if (view instanceof CompoundButton) {
            marks += ((CompoundButton) view).isChecked() ? " on" : " off";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = textView.getText().toString();
            if (shown.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                shown = "(" + textView.getHint() + ")";
            }
            if (shown.isEmpty() && id.isEmpty()) {
                return null;
            }
            return "[" + id + marks + "] " + shown.replace('\n', ' ');
        }
        if ((view.isClickable() || view instanceof ImageView) && !id.isEmpty()) {
            return "[" + id + marks + "]";
        }
        return null;
    }

    /** The topmost visible view whose text or id name is the target (any case). */
    public View find(String target) {
        for (View view : visibleViews()) {
            if (target.equalsIgnoreCase(idName(view))
                    || (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
                return view;
            }
        }
        throw new AssertionError("nothing on screen named " + target + "\n" + screen());
    }

    /** Taps what shows the target; a list row further down is scrolled to first, as a person would. */
    public AppDriver tap(String target) {
        if (!shows(target)) {
            for (View view : visibleViews()) {
                if (view instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    for (int i = 0; i < list.getCount(); i++) {
                        if (target.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i)))) {
                            list.setSelection(i);
                            shadowOf(Looper.getMainLooper()).idle();
                        }
                    }
                }
            }
        }
        return tapView(find(target));
    }

    public AppDriver tapView(View view) {
        // A row of a list answers through its list's item click, other views through their own.
        for (View row = view; !row.performClick() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public AppDriver type(String target, String text) {
        ((TextView) find(target)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /**
     * Drags a finger over the view through the points given as x, y pairs, each a fraction of the
     * view's width and height.
     */
    public AppDriver drag(String target, float... points) {
        View view = find(target);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action,
                    at[0] + points[i] * view.getWidth(), at[1] + points[i + 1] * view.getHeight(), 0));
        }
        return waitSeconds(0.2);
    }

    /** Turns a time picker to HH:MM, or a spinner to the entry, as a person does. */
    public AppDriver set(String target, String value) {
        View view = find(target);
        if (view instanceof TimePicker) {
            ((TimePicker) view).setHour(Integer.parseInt(value.split(":")[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(value.split(":")[1]));
        } else {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (value.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i)))) {
                    list.setSelection(i);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /**
     * Pulls the list down to refresh it: what the layout does once the pull's spinner has settled,
     * which Robolectric's frames do not reach.
     */
    public AppDriver pull(String target) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) find(target);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        return waitSeconds(0.5);
    }

    /** Back goes to the window on top: a showing dialog, else the activity. */
    public AppDriver back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                return this;
            }
        }
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public boolean shows(String target) {
        try {
            find(target);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
