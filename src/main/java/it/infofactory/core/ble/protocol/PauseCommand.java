/*
 * Sends PAUSE_CMD as a frame with no payload and turns the reply into a result key:
 * PAUSE_SUCCESSIFUL when the reply's ACK_FIELD byte equals ACK, and PAUSE_ERROR for any other
 * byte.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class PauseCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;

    public PauseCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.PAUSE_CMD);
    }

    @Override
    public String notifyResponse(byte[] response) {
        // The reply's length is not checked, so an array no longer than ACK_FIELD throws
        // ArrayIndexOutOfBoundsException here rather than returning PAUSE_ERROR.
        if (response[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            return PAUSE_SUCCESSIFUL;
        } else {
            return PAUSE_ERROR;
        }
    }
}
