/*
 * Checks the app's start-up. The splash screen asks for location permission and the Bluetooth
 * enable request is answered; about 2.5 seconds after launch the device list replaces the splash.
 * It also replaces the splash when the permissions were granted before launch.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import it.infofactory.arblu.ecodry.activities.fragments.SplashPage;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnSplashAsksLocationThenBluetoothAndShowsDeviceListAfterTwoSeconds() {
        AppDriver app = new AppDriver();
        // Bluetooth is switched off before the activity exists, so start-up has to ask for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The activity is built and set up directly, so its state right after setup can be checked
        // before any time passes.
        app.controller = Robolectric.buildActivity(it.infofactory.arblu.ecodry.activities.MainActivity.class).setup();
        app.activity = app.controller.get();
        assertTrue(app.activity.getCurrentFragment() instanceof SplashPage);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // The driver turns Bluetooth on only when it finds the app's enable request.
        app.answerSystem();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // At 1.5 s the splash is still up. One more second moves to the device list, which shows
        // its empty placeholder and no machine entry.
        app.waitSeconds(1.5);
        assertTrue(app.activity.getCurrentFragment() instanceof SplashPage);
        app.waitSeconds(1);
        assertTrue(app.activity.getCurrentFragment() instanceof DeviceListFragment);
        assertTrue(app.shows("empty_device_list"));
        assertFalse(app.shows("ecodry"));
    }

    @Test
    public void theSplashAlsoAdvancesWhenLocationAndContactsWereGrantedBefore() {
        // With both permissions already granted, no answer to a permission request is needed, and
        // the splash still gives way within 2.5 seconds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        AppDriver app = new AppDriver().start();
        app.waitSeconds(2.5);
        assertTrue(app.activity.getCurrentFragment() instanceof DeviceListFragment);
    }
}
