/*
 * Sends SET_RENT_INFO_CMD with getData() as its payload. It returns SET_RENT_INFO_SUCCESSIFUL when
 * the reply's ACK_FIELD byte equals ACK and SET_RENT_INFO_ERROR otherwise.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class SetRentInfoCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;
    private int month;
    private int year;
    private int day;

    /**
     * The parameter order is day, month, year. All three are int, so a call with them swapped
     * still compiles.
     */
    public SetRentInfoCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int day, int month, int year) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.day = day;
        this.month = month;
        this.year = year;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_RENT_INFO_CMD, getData());
    }

    @Override
    protected byte[] getData() {
        // The payload handed to createCommandFrame is null, and the stored day, month and year are
        // not read anywhere in this class.
        return null;
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.ACK) {
            return SET_RENT_INFO_ERROR;
        }
        return SET_RENT_INFO_SUCCESSIFUL;
    }
}
