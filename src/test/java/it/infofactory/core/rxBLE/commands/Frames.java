package it.infofactory.core.rxBLE.commands;

import it.infofactory.core.CommandExecutionStatus;

/**
 * Test helper: builds frames (protocol version 0) with the app's own BLEBaseCommand.createCommand,
 * so responses are laid out and checksummed exactly as the app lays out its requests.
 */
public final class Frames {
    public static final int ACK = 0xFF;
    public static final int NACK = 0xFE;

    private static final BLEBaseCommand BUILDER = command();

    /** A command with nothing of its own: only BLEBaseCommand's frame building and assembly. */
    public static BLEBaseCommand command() {
        return new BLEBaseCommand() {
            @Override
            public byte[] getCommand() {
                return new byte[0];
            }

            @Override
            public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
                return CommandExecutionStatus.FAILED;
            }
        };
    }

    private Frames() {
    }

    /** A frame with the given command id (or ACK/NACK) and payload; no payload gives 8 bytes. */
    public static byte[] frame(int commandId, int... payload) {
        byte[] data = null;
        if (payload.length > 0) {
            data = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                data[i] = (byte) payload[i];
            }
        }
        return BUILDER.createCommand((byte) commandId, data, 0);
    }
}
