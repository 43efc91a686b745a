/*
 * Checks how QueuedCommand turns a wrapped command's statuses into final ones: a failure is
 * retried as CONTINUE, with the command's response reset, until three come in a row. A CONTINUE
 * clears that count, and SUCCESS ends the command. Scripted gives each test a fixed run of
 * statuses and counts what the wrapper asked of it.
 */
package it.infofactory.core;

import static it.infofactory.core.CommandExecutionStatus.CONTINUE;
import static it.infofactory.core.CommandExecutionStatus.FAILED;
import static it.infofactory.core.CommandExecutionStatus.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.infofactory.core.rxBLE.commands.BLEBaseCommand;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

/** BleConnectionManager.enqueue wraps every command in a QueuedCommand. */
public class QueuedCommandTest {
    /**
     * Non-empty, so the wrapper passes it on to the command; Scripted never reads its content.
     */
    private static final byte[] FRAME = {0x02};

    /** Answers with scripted statuses and counts the calls and response resets. */
    private static class Scripted extends BLEBaseCommand {
        final Deque<CommandExecutionStatus> script;
        int calls;
        int resets;

        Scripted(CommandExecutionStatus... statuses) {
            script = new ArrayDeque<>(Arrays.asList(statuses));
        }

        @Override
        public byte[] getCommand() {
            return new byte[0];
        }

        @Override
        public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
            calls++;
            // Takes the next scripted status; ArrayDeque.remove throws when the script runs out,
            // so an extra call the test did not script fails it.
            return script.remove();
        }

        @Override
        public void resetResponse() {
            resets++;
        }
    }

    @Test
    public void threeFailuresInARowAreFinalTheFirstTwoAreRetried() {
        Scripted cmd = new Scripted(FAILED, FAILED);
        QueuedCommand queued = new QueuedCommand(cmd, "", 0);
        assertEquals(CONTINUE, queued.notifyResponse(FRAME, "", 0));
        // An empty response (the timeout) is a failure without asking the command.
        assertEquals(CONTINUE, queued.notifyResponse(new byte[0], "", 0));
        assertFalse(queued.isNotified());
        // Both retried failures reset the response, including the timeout that never reached the
        // command.
        assertEquals(2, cmd.resets);
        assertEquals(FAILED, queued.notifyResponse(FRAME, "", 0));
        assertTrue(queued.isNotified());
        // Two calls, not three: the empty response counted as the second failure without reaching
        // notifyResponse.
        assertEquals(2, cmd.calls);
    }

    @Test
    public void aContinueResetsTheFailureCountAndSuccessIsFinal() {
        QueuedCommand queued = new QueuedCommand(new Scripted(FAILED, FAILED, CONTINUE, FAILED, FAILED, SUCCESS), "", 0);
        // FAILED, FAILED, CONTINUE, FAILED, FAILED: the count reaches two, drops to zero, then
        // reaches two again, so no failure becomes final.
        for (int i = 0; i < 5; i++) {
            assertEquals(CONTINUE, queued.notifyResponse(FRAME, "", 0));
            assertFalse(queued.isNotified());
        }
        assertEquals(SUCCESS, queued.notifyResponse(FRAME, "", 0));
        assertTrue(queued.isNotified());
    }
}
