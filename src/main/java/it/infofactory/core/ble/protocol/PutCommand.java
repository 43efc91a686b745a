/*
 * Declares a command that does nothing on the wire: run() has an empty body, getCommand() and
 * notifyResponse() return null, getCommandID() returns ID_COMMAND_SET, and BaseCommand is built
 * with a null BleDeviceManager.
 */
package it.infofactory.core.ble.protocol;

public class PutCommand extends BaseCommand {

    private static final byte[] data = {
            0x04,
            0x11,
            0x12,
            0x13,
            0x14};

    public PutCommand() {
        super(null);
    }

    @Override
    public void run() {
    }

    public String getCommandID() {
        return ID_COMMAND_SET;
    }

    @Override
    public String notifyResponse(byte[] response) {
        return null;
    }

    @Override
    protected byte[] getCommand() {
        return null;
    }
}
