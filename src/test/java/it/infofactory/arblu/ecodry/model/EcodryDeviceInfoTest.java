/*
 * Checks EcodryDeviceInfo's timer helpers: mapping a day mask to an index or a label, finding the
 * first free timer slot, and copying a Timer.
 */
package it.infofactory.arblu.ecodry.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getDays(Context, ...) reads R.array.timer_days, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class EcodryDeviceInfoTest {

    /**
     * Builds a timer with only its day mask set; every other field keeps Timer's default.
     */
    private static Timer timer(int days) {
        Timer timer = new Timer();
        timer.setDays((byte) days);
        return timer;
    }

    @Test
    public void dayMaskIndexesTimerDaysEveryDayThenSundayToSaturday() {
        // Index 0 is every day (0x80), and a single bit n gives n + 1, so 0x01 gives 1 for Sunday
        // and 0x40 gives 7 for Saturday. Masks with two bits or none give -1.
        assertEquals(0, EcodryDeviceInfo.getDays((byte) 0x80));
        for (int bit = 0; bit < 7; bit++) {
            assertEquals(bit + 1, EcodryDeviceInfo.getDays((byte) (1 << bit)));
        }
        assertEquals(-1, EcodryDeviceInfo.getDays((byte) 0x03));
        assertEquals(-1, EcodryDeviceInfo.getDays((byte) 0));

        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Every day", EcodryDeviceInfo.getDays(ctx, (byte) 0x80));
        assertEquals("Sunday", EcodryDeviceInfo.getDays(ctx, (byte) 0x01));
        assertEquals("Saturday", EcodryDeviceInfo.getDays(ctx, (byte) 0x40));
        // Where the index would be -1, the text version returns null.
        assertNull(EcodryDeviceInfo.getDays(ctx, (byte) 0x03));
    }

    @Test
    public void firstFreeTimerSlotIsTheFirstEmptyOrDaylessOne() {
        EcodryDeviceInfo info = new EcodryDeviceInfo();
        Timer[] timers = info.getTimers();
        // Every slot holds a Sunday timer, so no slot is free.
        for (int i = 0; i < timers.length; i++) {
            timers[i] = timer(0x01);
        }
        assertEquals(-1, info.getFirstTimerAvailable());
        // A slot whose mask is 0 counts as free.
        timers[7] = timer(0);
        assertEquals(7, info.getFirstTimerAvailable());
        // An empty slot at 4 wins over 7 because the lowest free index is returned.
        timers[4] = null;
        assertEquals(4, info.getFirstTimerAvailable());
    }

    @Test
    public void timerCopyCarriesEveryFieldAndIsIndependent() {
        Timer original = timer(0x10);
        original.setPosition(5);
        original.setActive(true);
        original.setFromHour(6);
        original.setFromMinute(30);
        original.setToHour(7);
        original.setToMinute(45);
        Timer copy = original.copy();
        assertNotSame(original, copy);
        assertEquals("5 true 16 6:30-7:45", copy.getPosition() + " " + copy.isActive() + " " + copy.getDays() + " "
                + copy.getFromHour() + ":" + copy.getFromMinute() + "-" + copy.getToHour() + ":" + copy.getToMinute());
        // Changing the copy leaves the original active, so the two do not share state.
        copy.setActive(false);
        assertTrue(original.isActive());
    }
}
