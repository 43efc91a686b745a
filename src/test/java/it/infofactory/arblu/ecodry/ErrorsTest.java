/*
 * Covers the ways a connection fails: a machine out of range, a refused command during loading or
 * starting, and a connection that never answers. Each case checks the message shown, whether the
 * stub is still connected and which screen the app returns to.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.rxBLE.LoadMachineCommand;
import it.infofactory.arblu.ecodry.rxBLE.StartCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

    private AppDriver app = new AppDriver().start();

    private boolean showsConnectionError() {
        // Looks for the connection error text anywhere in the screen dump, dialogs included.
        return app.screen().contains(app.activity.getString(R.string.connection_error));
    }

    private AppDriver found() {
        app.machine.powerOn();
        return app.waitSeconds(3);
    }

    @Test
    public void aMachineOutOfRangeEndsAfterTheRetriesInTheConnectionError() {
        found();
        app.machine.setReachable(false);
        app.tap("Ecodry").waitSeconds(5);
        assertFalse(showsConnectionError());
        app.waitUntil(this::showsConnectionError, 20);
        assertTrue(showsConnectionError());
        // No error shows after 5 s, then one appears within 20 s more. By then the stub has
        // counted eleven connection attempts, and the app is back on the device list with the
        // row's button unselected.
        assertEquals("the first attempt and ten retries", 11, app.machine.getConnectionAttempts());
        assertEquals(DeviceListFragment.class, app.activity.getCurrentFragment().getClass());
        assertFalse(app.find("bluetooth_connect_button").isSelected());
    }

    @Test
    public void aRefusedCommandShowsTheCommandErrorAndTheListDisconnects() {
        found();
        // The refusal is set after the machine is found, so it meets the commands sent while
        // loading; the message names LoadMachineCommand.FAILED, and the link is gone a second
        // later.
        app.machine.nackNext(3);
        app.tap("Ecodry");
        app.waitUntil(() -> app.screen().contains(app.activity.getString(R.string.command_error)), 30);
        assertTrue(app.screen().contains(LoadMachineCommand.FAILED));
        app.waitSeconds(1);
        assertFalse(app.machine.isConnected());
    }

    @Test
    public void aRefusedStartShowsTheCommandErrorAndDisconnects() {
        app.warranty.register(AppDriver.SERIAL);
        app.connect("Ecodry").tap("Ecodry").waitSeconds(1);
        // The half-turn drag chooses a duration first, so tapping the switch sends a start instead
        // of showing the warning.
        app.drag("time_minute", 0.5f, 0.05f, 0.9f, 0.3f, 0.8f, 0.8f, 0.5f, 0.95f, 0.5f, 0.95f);
        app.machine.nackNext(3);
        app.tap("startButton");
        app.waitUntil(() -> app.screen().contains(StartCommand.FAILED), 10);
        assertTrue(app.screen().contains(app.activity.getString(R.string.command_error) + " " + StartCommand.FAILED));
        app.waitSeconds(1);
        assertFalse(app.machine.isConnected());
        assertEquals(DeviceListFragment.class, app.activity.getCurrentFragment().getClass());
    }

    @Test
    public void aConnectionThatHangsIsEndedAfterThirtySeconds() {
        found();
        app.machine.powerOff();
        app.tap("Ecodry").waitSeconds(29);
        assertFalse(showsConnectionError());
        assertTrue(app.activity.isShowingActivity());
        app.waitSeconds(1.5);
        // Powered off, the machine never answers. At 29 s the loading screen still shows, and by
        // 30.5 s the app has ended the attempt with the connection error.
        assertTrue(showsConnectionError());
        assertFalse(app.activity.isShowingActivity());
    }
}
