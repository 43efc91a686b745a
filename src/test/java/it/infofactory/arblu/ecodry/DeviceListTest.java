/*
 * Exercises the device list. It checks which nearby machines appear, how long a scan lasts and how
 * pull to refresh restarts it, and the location warning. It also covers connecting by tapping a
 * name, the row's Bluetooth button and renaming. Machines are stubs switched on at chosen moments,
 * and rows are counted by their groupName views.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.arblu.ecodry.rxBLE.EcodryCommandsId;
import it.infofactory.stubs.DryingMachine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private AppDriver app = new AppDriver().start();

    private AppDriver connected() {
        // Slot 3 runs from 8:00 (8 * 60 minutes) to 9:30 (9 * 60 + 30), which the load test reads
        // back as hour 9 and minute 30.
        app.machine.setTimer(3, true, 0x80, 8 * 60, 9 * 60 + 30);
        return app.connect("Ecodry");
    }

    @Test
    public void listsEachEcodryOnceIgnoresOtherNamesAndPullToRefreshScansAgain() {
        DryingMachine other = new DryingMachine(87654321L, "Other");
        other.powerOn();
        app.waitSeconds(2.5);
        // A machine named "Other" switched on first leaves the list empty; only the Ecodry machine
        // adds a row.
        assertTrue(app.shows("empty_device_list"));
        app.machine.powerOn();
        app.waitSeconds(3);
        assertFalse(app.shows("empty_device_list"));
        assertEquals(1, rows());
        assertFalse(app.shows("Other"));

        app.waitSeconds(10);
        new DryingMachine(11112222L, "ECODRY").powerOn();
        app.waitSeconds(2);
        // About 15.5 s after the start the first scan has ended, so the "ECODRY" machine is not
        // listed until the pull; after the pull it counts as a second row.
        assertEquals("the scan is over", 1, rows());
        app.pull("swiperefresh").waitSeconds(2);
        assertEquals(2, rows());

        app.waitSeconds(6).pull("swiperefresh").waitSeconds(3);
        new DryingMachine(33334444L, "Ecodry").powerOn();
        app.waitSeconds(2);
        // The second pull comes 8.5 s after the first, and the new machine switches on 12 s after
        // the first pull, past its 10 s, so only the scan restarted by the second pull can find
        // it.
        assertEquals("a second pull scans for its own 10 s", 3, rows());
    }

    @Test
    public void theScanEndsWithTheScreen() {
        app.waitSeconds(2.5);
        app.controller.pause().stop().destroy();
        app.machine.powerOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the activity is destroyed no LE scan callback may stay registered, even when a
        // machine switches on afterwards.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    private long rows() {
        // One visible groupName view per listed machine.
        return app.visibleViews().stream().filter(v -> "groupName".equals(AppDriver.idName(v))).count();
    }

    @Test
    public void theListWarnsWhenBothLocationProvidersAreOff() {
        LocationManager location = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.waitSeconds(2.5);
        // With both the GPS and network providers off, the list shows the location error view and
        // its message.
        assertTrue(app.shows("device_list_location_service_error"));
        assertTrue(app.shows(app.activity.getString(R.string.gps_network_not_enabled)));
    }

    @Test
    public void tappingTheNameConnectsLoadsTheMachineAndPollsItsState() {
        connected();
        EcodryDeviceInfo info = app.activity.getEcodryApplication().getEcodryDeviceinfo();
        assertEquals(AppDriver.SERIAL, info.getSerialNumber());
        assertFalse(info.isOn());
        Timer timer = info.getTimers()[3];
        assertTrue(timer.isActive());
        assertEquals(9, timer.getToHour());
        assertEquals(30, timer.getToMinute());
        // Slot 4 was not set on the stub, and the test expects it to load as null.
        assertNull(info.getTimers()[4]);
        List<Integer> sent = app.machine.getReceivedCommandIds();
        // The first three received commands come in the asserted id order, and GET_TIMER is sent
        // once per timer slot.
        assertEquals(Arrays.asList(4, 7, 3), sent.subList(0, 3));
        assertEquals(EcodryDeviceInfo.MAX_TIMERS, Collections.frequency(sent, (int) EcodryCommandsId.GET_TIMER));
        assertTrue(app.find("bluetooth_connect_button").isSelected());
        app.tap("group_button_open");
        assertTrue(app.find("timer_button").isEnabled());
        assertEquals(app.machine.getAddress(), app.activity.getEcodryApplication().getLastDeviceConnected());

        app.machine.clearReceived();
        app.machine.setTimer(3, true, 0x80, 0, 24 * 60 - 1);
        app.waitSeconds(10.5);
        // With the timer now covering the whole day, 10.5 s must bring exactly two state polls,
        // and the loaded info turns on from them.
        assertEquals(2, Collections.frequency(app.machine.getReceivedCommandIds(), (int) EcodryCommandsId.GET_STATE_CMD));
        assertTrue("the poll follows the machine", info.isOn());
    }

    @Test
    public void theConnectedRowsBluetoothButtonDisconnects() {
        connected().tap("bluetooth_connect_button").waitSeconds(1);
        assertFalse(app.find("bluetooth_connect_button").isSelected());
        // Tapping the connected row's button unselects it and leaves the stub unconnected.
        assertFalse(app.machine.isConnected());
    }

    @Test
    public void renameSavesTheTypedNameAndCancelKeepsIt() {
        app.machine.powerOn();
        app.waitSeconds(3).tap("group_button_open").tap("rename_button").waitSeconds(1);
        app.type("device_name", "Laundry").tap("rename_device_save").waitSeconds(1);
        assertTrue(app.shows("Laundry"));
        // Cancel closes the rename sheet without saving, so the typed "Cellar" never replaces
        // "Laundry".
        app.tap("rename_button").waitSeconds(1).type("device_name", "Cellar").tap("rename_device_cancel").waitSeconds(1);
        assertTrue(app.shows("Laundry"));
        assertFalse(app.shows("Cellar"));
    }
}
