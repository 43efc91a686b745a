/*
 * Asks the device to reset its counters with RESET_COUNTERS_CMD and no payload. It returns
 * RESET_COUNTERS_SUCCESSIFUL when the reply's ACK_FIELD byte equals ACK and RESET_COUNTERS_ERROR
 * otherwise. run() writes the frame straight through bleDeviceManager.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class ResetCountersCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;

    public ResetCountersCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.RESET_COUNTERS_CMD);
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (response[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            return RESET_COUNTERS_SUCCESSIFUL;
        } else {
            return RESET_COUNTERS_ERROR;
        }
    }

    @Override
    public void run() {
        // This builds the same frame as getCommand instead of calling it, so a change to the
        // opcode has to be made in both methods.
        byte[] bytes = WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.RESET_COUNTERS_CMD);
        bleDeviceManager.writeCharacteristic(bytes);
    }
}
