/*
 * Checks the Bluetooth commands that drive the machine by feeding each hand-built reply frames. It
 * checks what each command sends and what it writes into the shared EcodryDeviceInfo. A command
 * hands out its request through getCommand and takes the reply through notifyResponse. The tests
 * see CONTINUE while steps remain, SUCCESS after the last, and FAILED on a NACK or a reply for
 * another command. LoadMachineCommand runs its steps in a fixed order, while Start, Stop and
 * SetTimer change the device state only after an ACK.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import static it.infofactory.core.CommandExecutionStatus.CONTINUE;
import static it.infofactory.core.CommandExecutionStatus.FAILED;
import static it.infofactory.core.CommandExecutionStatus.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ICommand;
import it.infofactory.core.rxBLE.commands.Frames;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LoadMachineCommand logs through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class EcodryCommandsTest {
    /**
     * ACK and NACK are full frames carrying only their id, built the same way as the machine's
     * replies.
     */
    private static final byte[] ACK = Frames.frame(Frames.ACK);
    private static final byte[] NACK = Frames.frame(Frames.NACK);
    private final EcodryDeviceInfo info = new EcodryDeviceInfo();

    /**
     * Returns a frame's data bytes, from offset 6 up to but not including the last three; the
     * command id sits at offset 4.
     */
    private static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, 6, frame.length - 3);
    }

    private static String describe(Timer t) {
        return t.getPosition() + " " + t.isActive() + " " + t.getDays() + " "
                + t.getFromHour() + ":" + t.getFromMinute() + "-" + t.getToHour() + ":" + t.getToMinute();
    }

    private static CommandExecutionStatus answer(ICommand command, byte[] response) {
        return command.notifyResponse(response, "", 0);
    }

    @Test
    public void loadMachineSetsClockReadsSerialStateThenEveryTimerSlot() {
        LoadMachineCommand load = new LoadMachineCommand(info);
        // One step each for the clock, the serial and the state, then one step per timer slot.
        assertEquals(3 + EcodryDeviceInfo.MAX_TIMERS, load.getNumOfCommandsToExecute());

        // Step 0: day of week (0 = Sunday) and minutes since midnight, high byte first.
        Calendar before;
        byte[] clock;
        // Repeats until the minute did not change while the command was built, so the expected
        // minutes match the ones the command read.
        do {
            before = Calendar.getInstance();
            clock = load.getCommand();
        } while (before.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
        int minutes = before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE);
        assertEquals(EcodryCommandsId.SET_CURR_TIME, clock[4]);
        // For example, on a Monday at 22:15 the data would be 1, 0x05, 0x37, since 22 * 60 + 15 =
        // 1335 = 0x0537.
        assertArrayEquals(new byte[]{(byte) (before.get(Calendar.DAY_OF_WEEK) - 1), (byte) (minutes >> 8), (byte) minutes},
                payload(clock));
        // A NACK fails the step without advancing the index.
        assertEquals(FAILED, answer(load, NACK));
        assertEquals(0, load.getCurrCommandIndex());
        assertEquals(CONTINUE, answer(load, ACK));

        // Step 1: serial, four BCD bytes read last byte first.
        assertArrayEquals(Frames.frame(EcodryCommandsId.GET_SERIAL_CMD), load.getCommand());
        // A reply carrying another command's id also fails and stays on step 1.
        assertEquals(FAILED, answer(load, Frames.frame(EcodryCommandsId.GET_STATE_CMD, 0, 0, 0)));
        assertEquals(1, load.getCurrCommandIndex());
        // 78 56 34 12 read from the last byte gives 12 34 56 78, the serial 12345678.
        assertEquals(CONTINUE, answer(load, Frames.frame(EcodryCommandsId.GET_SERIAL_CMD, 0x78, 0x56, 0x34, 0x12)));
        assertEquals(12345678L, info.getSerialNumber());

        // Step 2: state byte bit 0 = on, bit 1 = device timer; then remaining delay and on-time, unsigned.
        assertArrayEquals(Frames.frame(EcodryCommandsId.GET_STATE_CMD), load.getCommand());
        info.setOn(true);
        // 0x02 clears bit 0, so the earlier on flag becomes off, and it sets bit 1 for the device
        // timer. 0x0A is 10, and 0xC8 is read as 200, not -56.
        assertEquals(CONTINUE, answer(load, Frames.frame(EcodryCommandsId.GET_STATE_CMD, 0x02, 0x0A, 0xC8)));
        assertFalse(info.isOn());
        assertTrue(info.isDeviceTimerActive());
        assertEquals(10, info.getRemainingDelayTime());
        assertEquals(200, info.getRemainingTurnOnTime());

        // Steps 3..: slot = step - 3. Slot byte bit 7 = active, then days, from and to in minutes.
        for (int slot = 0; slot < EcodryDeviceInfo.MAX_TIMERS; slot++) {
            byte[] request = load.getCommand();
            assertEquals(EcodryCommandsId.GET_TIMER, request[4]);
            assertArrayEquals(new byte[]{(byte) slot}, payload(request));
            // Slot 1: 0x81 is bit 7 plus slot 1, with days 0x04, from 0x0537 = 1335 = 22:15 and to
            // 0x0596 = 1430 = 23:50. Slot 2 lacks bit 7, has days 0x80, from 0 and to 0x1E = 30.
            // Every other slot has days 0.
            byte[] response = slot == 1 ? Frames.frame(EcodryCommandsId.GET_TIMER, 0x81, 0x04, 0x05, 0x37, 0x05, 0x96)
                    : slot == 2 ? Frames.frame(EcodryCommandsId.GET_TIMER, 0x02, 0x80, 0x00, 0x00, 0x00, 0x1E)
                    : Frames.frame(EcodryCommandsId.GET_TIMER, slot, 0x00, 0x00, 0x00, 0x00, 0x00);
            // Only the reply to the last slot finishes the command.
            assertEquals(slot == EcodryDeviceInfo.MAX_TIMERS - 1 ? SUCCESS : CONTINUE, answer(load, response));
        }
        Timer[] timers = info.getTimers();
        // Slots answered with days 0 stay empty, and slot 2's 0x80 mask comes back as the signed
        // byte -128.
        assertNull(timers[0]);
        assertEquals("1 true 4 22:15-23:50", describe(timers[1]));
        assertEquals("2 false -128 0:0-0:30", describe(timers[2]));
        assertNull(timers[3]);
    }

    @Test
    public void startSendsDurationAndDelayAndMarksOnOnlyWithoutDelay() {
        StartCommand delayed = new StartCommand(info, 30, 5);
        byte[] frame = delayed.getCommand();
        assertEquals(EcodryCommandsId.START_CMD, frame[4]);
        // Duration first, then delay.
        assertArrayEquals(new byte[]{30, 5}, payload(frame));
        assertEquals(FAILED, answer(delayed, NACK));
        // After the NACK the on-time is still 0.
        assertEquals(0, info.getRemainingTurnOnTime());
        assertEquals(SUCCESS, answer(delayed, ACK));
        // With a delay of 5 the machine is not marked on, but both the delay and the on-time are
        // stored.
        assertFalse(info.isOn());
        assertEquals(5, info.getRemainingDelayTime());
        assertEquals(30, info.getRemainingTurnOnTime());

        // A zero delay marks the machine on at once.
        assertEquals(SUCCESS, answer(new StartCommand(info, 45, 0), ACK));
        assertTrue(info.isOn());
        assertEquals(0, info.getRemainingDelayTime());
    }

    @Test
    public void stopClearsOnAndPendingDelayOnlyOnAck() {
        info.setOn(true);
        info.setRemainingDelayTime(7);
        StopCommand stop = new StopCommand(info);
        assertArrayEquals(Frames.frame(EcodryCommandsId.STOP_CMD), stop.getCommand());
        // A NACK keeps the machine marked on; only the ACK clears the on flag and the pending
        // delay.
        assertEquals(FAILED, answer(stop, NACK));
        assertTrue(info.isOn());
        assertEquals(SUCCESS, answer(stop, ACK));
        assertFalse(info.isOn());
        assertEquals(0, info.getRemainingDelayTime());
    }

    @Test
    public void setTimerEncodesTheSlotAndMirrorsItOnAck() {
        Timer timer = new Timer();
        timer.setPosition(3);
        timer.setActive(true);
        timer.setDays((byte) 0x04);
        timer.setFromHour(22);
        timer.setFromMinute(15);
        timer.setToHour(23);
        timer.setToMinute(50);
        SetTimerCommand set = new SetTimerCommand(info, timer);
        byte[] frame = set.getCommand();
        assertEquals(EcodryCommandsId.SET_TIMER, frame[4]);
        // 0x83 is bit 7 for active plus position 3, followed by days and then from and to as
        // two-byte minutes: 22:15 = 0x0537 and 23:50 = 0x0596.
        assertArrayEquals(new byte[]{(byte) 0x83, 0x04, 0x05, 0x37, 0x05, (byte) 0x96}, payload(frame));
        assertEquals(FAILED, answer(set, NACK));
        assertNull(info.getTimers()[3]);
        assertEquals(SUCCESS, answer(set, ACK));
        // The acknowledged timer is stored in its slot as the very same object.
        assertSame(timer, info.getTimers()[3]);

        // Days 0 deletes the slot; an inactive timer leaves bit 7 of the slot byte clear.
        Timer cleared = timer.copy();
        cleared.setActive(false);
        cleared.setDays((byte) 0);
        SetTimerCommand clear = new SetTimerCommand(info, cleared);
        assertEquals(0x03, payload(clear.getCommand())[0]);
        assertEquals(SUCCESS, answer(clear, ACK));
        assertNull(info.getTimers()[3]);
    }
}
