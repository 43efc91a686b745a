package it.infofactory.core.rxBLE.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLEBaseCommand logs through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BLEBaseCommandTest {

    @Test
    public void createCommandLaysOutHeaderSizePayloadChecksumAndEnd() {
        // start, proto, dest, source, id, size, payload, checksum hi/lo of bytes 1..7
        // (1 + 0xCC + 0xBB + 0x01 + 0x02 + 0x1E + 0x05 = 0x01AE), end
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xCC, (byte) 0xBB, 0x01, 0x02, 0x1E, 0x05, 0x01, (byte) 0xAE, 0x03},
                Frames.command().createCommand((byte) 0x01, new byte[]{0x1E, 0x05}, 1));
        // Without payload there is no size byte: the checksum (0xCC + 0xBB + 0xFF = 0x0286) follows the id.
        assertArrayEquals(new byte[]{0x02, 0x00, (byte) 0xCC, (byte) 0xBB, (byte) 0xFF, 0x02, (byte) 0x86, 0x03},
                Frames.command().createCommand((byte) 0xFF, null, 0));
    }

    @Test
    public void chunksAreAssembledUntilTheFrameIsComplete() {
        // A timer response: 6 payload bytes, 15 bytes in all, arriving as 10 + 5.
        byte[] timer = Frames.frame(0x05, 0x83, 0x04, 0x05, 0x37, 0x05, 0x96);
        BLEBaseCommand cmd = Frames.command();
        cmd.addNotification(Arrays.copyOfRange(timer, 0, 10));
        assertFalse(cmd.isFrameCompleted());
        cmd.addNotification(Arrays.copyOfRange(timer, 10, 15));
        assertTrue(cmd.isFrameCompleted());
        assertArrayEquals(timer, cmd.getResponse());

        // ACK and NACK carry no size byte (byte 5 is the checksum), yet are complete at 8 bytes.
        for (int status : new int[]{Frames.ACK, Frames.NACK}) {
            byte[] ack = Frames.frame(status);
            cmd.resetResponse();
            assertEquals(0, cmd.getResponse().length);
            assertFalse(cmd.isFrameCompleted());
            cmd.addNotification(Arrays.copyOf(ack, 7));
            assertFalse(cmd.isFrameCompleted());
            cmd.addNotification(new byte[]{ack[7]});
            assertTrue(cmd.isFrameCompleted());
            assertArrayEquals(ack, cmd.getResponse());
        }
    }
}
