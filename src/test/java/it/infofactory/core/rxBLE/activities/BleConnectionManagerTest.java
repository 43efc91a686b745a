/*
 * Checks BleConnectionManager.validateMessage: frames built by the app's own StartCommand and by
 * the Frames helper pass. Each single corruption of a valid frame throws InvalidMessageException,
 * and its message names the check that caught it. The helpers with and rejected build the
 * corrupted copies and assert that reason.
 */
package it.infofactory.core.rxBLE.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.rxBLE.StartCommand;
import it.infofactory.core.InvalidMessageException;
import it.infofactory.core.rxBLE.commands.Frames;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager creates a Handler and logs, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {
    /**
     * Only validateMessage is exercised, so the constructor gets null arguments and 0.
     */
    private final BleConnectionManager manager = new BleConnectionManager(null, null, 0);

    @Test
    public void wellFormedFramesPass() throws InvalidMessageException {
        manager.validateMessage(new StartCommand(new EcodryDeviceInfo(), 30, 5).getCommand());
        manager.validateMessage(Frames.frame(Frames.ACK));
        manager.validateMessage(Frames.frame(Frames.NACK));
    }

    @Test
    public void malformedFramesAreRejectedByTheirOwnCheck() {
        // Command id 0x03 with three payload bytes gives 9 + 3 = 12 bytes, with the checksum low
        // byte at index 10.
        byte[] state = Frames.frame(0x03, 0x01, 0x0A, 0x2D);
        int last = state.length - 1;
        rejected(with(state, 0, 0x05), "start byte");
        rejected(with(state, last, 0x04), "end byte");
        // Raises the checksum low byte by one, keeping start, end and length as they were.
        rejected(with(state, last - 1, state[last - 1] + 1), "checksum");
        // The size byte says 3, so 12 bytes; one more is wrong. ACK/NACK frames must be exactly 8.
        rejected(Arrays.copyOf(state, state.length + 1), "lenght");
        rejected(Arrays.copyOf(Frames.frame(Frames.ACK), 9), "lenght");
        // Seven bytes is one short of the shortest frame, which has eight.
        rejected(Arrays.copyOf(state, 7), "lenght");
    }

    private static byte[] with(byte[] frame, int index, int value) {
        byte[] copy = frame.clone();
        copy[index] = (byte) value;
        return copy;
    }

    private void rejected(byte[] frame, String reason) {
        try {
            manager.validateMessage(frame);
            fail("accepted " + Arrays.toString(frame));
        } catch (InvalidMessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
