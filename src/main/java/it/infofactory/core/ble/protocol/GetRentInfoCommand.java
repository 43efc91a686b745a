/*
 * Asks for the rent information with a frame that has no data part and maps the reply to a success
 * or error string.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Comando per ottenere le info sull'affitto
 */
public class GetRentInfoCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;

    public GetRentInfoCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    /**
     * Only reached when the reply's ACK field equals GET_RENT_INFO_CMD; it gets the whole frame as
     * received.
     */
    private void setRentInfo(byte[] data) {
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_RENT_INFO_CMD);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // The reply is valid when it echoes the request code in the ACK field.
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_RENT_INFO_CMD) {
            setRentInfo(data);
            return GET_RENT_INFO_SUCCESSIFUL;
        } else {
            return GET_RENT_INFO_ERROR;
        }
    }
}
