/*
 * Requests the device serial number with GET_SERIAL_CMD. When the reply's ACK_FIELD byte equals
 * that opcode, it stores DeviceUtils.getLongValue(response, 6) in DeviceInfo and returns
 * SERIAL_SUCCESSIFUL. Any other byte returns SERIAL_ERROR and leaves DeviceInfo unchanged.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class SerialNumberCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;

    public SerialNumberCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    private void setSerial(byte[] response) {
        long serialNumber = DeviceUtils.getLongValue(response, 6);
        deviceInfoData.setSerialNumber(serialNumber);
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_SERIAL_CMD);
    }

    @Override
    public String notifyResponse(byte[] response) {
        // Success here means the opcode came back in the reply, not the ACK value that
        // PauseCommand and ResetCountersCommand test.
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.GET_SERIAL_CMD) {
            return SERIAL_ERROR;
        } else {
            setSerial(response);
            return SERIAL_SUCCESSIFUL;
        }
    }
}
