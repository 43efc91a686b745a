/*
 * Drives the control screen of one connected machine through its knob, delay sheet and start
 * switch. The checks cover both what the screen shows and which frames the stub machine receives.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.infofactory.arblu.ecodry.rxBLE.EcodryCommandsId;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    /**
     * JUnit makes a new instance for each test, so every test starts its own app with Bluetooth
     * off and the machine switched off.
     */
    private final AppDriver app = new AppDriver().start();

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /**
     * Reads the knob as hours:minutes from its two text views, for example "0:46".
     */
    private String knob() {
        return text("knob_data_time_hour_value") + ":" + text("knob_data_time_minute_value");
    }

    private boolean switchOn() {
        return ((CompoundButton) app.find("startButton")).isChecked();
    }

    @Test
    public void knobDelaySheetAndSwitchStartFollowAndStopTheMachine() {
        app.warranty.register(AppDriver.SERIAL);
        // Renames the machine to "Laundry" and opens its control screen by tapping the new name,
        // so the screen's name field can be checked against it.
        app.connect("Ecodry").tap("group_button_open").tap("rename_button").waitSeconds(1);
        app.type("device_name", "Laundry").tap("rename_device_save").waitSeconds(1);
        app.tap("Laundry").waitSeconds(1);
        assertEquals("Laundry", text("device_name"));
        assertEquals("Delayed start", text("delayed_state_title"));
        assertFalse(switchOn());

        app.tap("startButton").waitSeconds(1);
        // Switching on before any duration is chosen shows a warning and leaves the switch off;
        // the warning is gone 2.5 s later.
        assertTrue(app.shows("Choose a duration with the knob before switching the device on."));
        assertFalse(switchOn());
        app.waitSeconds(2.5);
        assertFalse(app.shows("Choose a duration with the knob before switching the device on."));

        // A finger on the knob's top, dragged clockwise round to its bottom: half a turn.
        app.drag("time_minute", 0.5f, 0.05f, 0.9f, 0.3f, 0.8f, 0.8f, 0.5f, 0.95f, 0.5f, 0.95f);
        assertEquals("0:46", knob());
        app.tap("delayed_start_view").waitSeconds(1);
        app.set("delayed_time", "00:02").tap("delayed_start_save").waitSeconds(1);
        assertEquals("00:02", text("delay_start_value"));

        app.machine.clearReceived();
        app.tap("startButton").waitSeconds(1);
        byte[] start = app.machine.getLastFrame();
        assertEquals(EcodryCommandsId.START_CMD, start[4]);
        // Half a turn of the knob reads as 0:46. The start frame carries the command id at byte 4,
        // then 46 from the knob and 2 from the delay 00:02 at bytes 6 and 7.
        assertArrayEquals(new byte[] {46, 2}, Arrays.copyOfRange(start, 6, 8));
        assertEquals("Starting in", text("delayed_state_title"));
        app.waitSeconds(65);
        // After 65 s one minute of the two-minute delay has passed, and the switch already shows
        // on.
        assertEquals("the poll follows the delay", "00:01", text("delay_start_value"));
        assertTrue(switchOn());

        app.waitSeconds(120);
        assertTrue(app.machine.isOn());
        assertEquals("Device on", text("delayed_state_title"));
        // 120 s later the delay is over and the machine runs, with the knob one minute below the
        // chosen 0:46.
        assertEquals("0:45", knob());

        app.machine.clearReceived();
        app.tap("startButton").waitSeconds(1);
        assertEquals(Arrays.asList((int) EcodryCommandsId.STOP_CMD), app.machine.getReceivedCommandIds());
        assertFalse(app.machine.isOn());
        assertEquals("Delayed start", text("delayed_state_title"));

        app.tap("back_button").waitSeconds(1);
        assertTrue(app.shows("timer_list"));
        app.tap("back_button").waitSeconds(1);
        // After two steps back the knob again reads the chosen 0:46, not the running 0:45.
        assertEquals("the chosen duration stays", "0:46", knob());
    }

    @Test
    public void aMachineRunByItsWeeklyTimerShowsTheWeeklyTimerState() {
        app.warranty.register(AppDriver.SERIAL);
        // Timer slot 0 spans the whole day, from minute 0 to 23:59, so the machine is on by its
        // weekly timer when the app loads it.
        app.machine.setTimer(0, true, 0x80, 0, 24 * 60 - 1);
        app.connect("Ecodry");
        app.tap("Ecodry").waitSeconds(1);
        assertEquals("Weekly timer", text("timer_title"));
        assertEquals("Device on", text("delayed_state_title"));
        assertTrue(switchOn());

        View separator = app.find("knob_data_time_separator_value");
        app.tap("back_button").waitSeconds(1);
        int shown = separator.getVisibility();
        app.waitSeconds(1);
        // Visibility is read right after leaving the screen and again a second later; an unchanged
        // value shows the blinking has stopped.
        assertEquals("the separator stops blinking off screen", shown, separator.getVisibility());
    }
}
