/*
 * Runs the timer screen against the machine object app.machine. It fills the machine's slots and
 * connects, then reads, edits, creates, toggles and deletes timers through the UI, checking the
 * screen and the machine's slots after each change. The From and To time pickers are coupled, so
 * setting one can move the other.
 */
package it.infofactory.arblu.ecodry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import it.infofactory.stubs.DryingMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private final AppDriver app = new AppDriver().start();

    private TimePicker picker(String id) {
        return (TimePicker) app.find(id);
    }

    private String time(String id) {
        return picker(id).getHour() + ":" + picker(id).getMinute();
    }

    @Test
    public void listEditNewToggleAndDeleteTimersOnTheMachine() {
        // Every slot but 1 taken: slot 0 on Mondays (inactive), slot 3 every day, the rest on Saturdays.
        for (int slot = 2; slot < DryingMachine.TIMER_SLOTS; slot++) {
            // 60 and 120 are minutes since midnight, 1:00 to 2:00; slot 3 is set again below.
            app.machine.setTimer(slot, true, 0x40, 60, 120);
        }
        app.machine.setTimer(0, false, 0x02, 22 * 60, 23 * 60 + 5);
        app.machine.setTimer(3, true, 0x80, 8 * 60, 9 * 60 + 30);
        // Registering the serial on the warranty server keeps the not-registered dialog from
        // blocking the timer button.
        app.warranty.register(AppDriver.SERIAL);
        app.connect("Ecodry");
        app.tap("group_button_open").tap("timer_button").waitSeconds(1);
        assertEquals("Monday", ((TextView) app.find("timerDays")).getText().toString());
        assertTrue(app.shows("from 22:00 to 23:05"));
        assertFalse(app.find("timer_enabled").isSelected());

        app.tap("from 8:00 to 9:30").waitSeconds(1);
        assertEquals("Edit timer", ((TextView) app.find("timer_title")).getText().toString());
        // time() does not pad minutes, so 8:00 reads "8:0".
        assertEquals("8:0", time("timePickerFrom"));
        assertEquals("9:30", time("timePickerTo"));
        assertTrue(app.shows("Every day"));
        app.tap("timer_cancel_button").waitSeconds(1);

        app.tap("new_timer_button").waitSeconds(1);
        assertEquals("New timer", ((TextView) app.find("timer_title")).getText().toString());
        picker("timePickerTo").setHour(9);
        picker("timePickerTo").setMinute(0);
        // To is 9:00 at this point; moving From to 10:15 passes it, so To is pushed to one minute
        // after From, 10:16.
        picker("timePickerFrom").setMinute(15);
        picker("timePickerFrom").setHour(10);
        assertEquals("To follows From", "10:16", time("timePickerTo"));
        picker("timePickerFrom").setMinute(59);
        assertEquals("To passes into the next hour", "11:0", time("timePickerTo"));
        picker("timePickerTo").setHour(10);
        assertEquals("From goes back into the previous hour", "9:59", time("timePickerFrom"));
        // The minute is set before the hour: From 9:15 stays before To 10:00, then hour 10 makes
        // From 10:15 and pushes To to 10:16.
        picker("timePickerFrom").setMinute(15);
        picker("timePickerFrom").setHour(10);
        ((Spinner) app.find("select_day")).setSelection(3);
        // Slot 1 is the only free slot, so the new timer lands there; spinner position 3 is stored
        // as day mask 0x04.
        app.tap("timer_save_button").waitSeconds(2);
        assertEquals("slot 1 active days=0x4 10:15-10:16", app.machine.getTimer(1).toString());
        assertTrue(app.shows("from 10:15 to 10:16"));
        assertFalse("no free slot", app.shows("new_timer_button") || app.shows("new_timer_imgbtn"));

        // The first toggle on screen belongs to slot 0, which was inactive.
        app.tap("timer_enabled").waitSeconds(2);
        assertTrue(app.machine.getTimer(0).active);
        assertTrue(app.find("timer_enabled").isSelected());

        // Deleting slot 0 frees a slot again, so the new-timer button comes back.
        app.tap("delete_timer").waitSeconds(1).tap("Delete").waitSeconds(2);
        assertNull(app.machine.getTimer(0));
        assertFalse(app.shows("from 22:00 to 23:05"));
        assertTrue(app.shows("new_timer_button"));
    }
}
