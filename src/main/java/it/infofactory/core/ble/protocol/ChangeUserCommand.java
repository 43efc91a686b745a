/*
 * Sends a request to select the user index given at construction and turns the device reply into a
 * result string.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Comando per selezionare l'utente da impostare
 */
public class ChangeUserCommand extends BaseCommand {
    private DeviceInfo deviceInfoData;
    private int currUser;

    public ChangeUserCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int currUser) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.currUser = currUser;
    }

    @Override
    protected byte[] getCommand() {
        // The user index, converted by DeviceUtils.getByteValue, is the only data in the frame.
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.CHANGE_USER_CMD, getData());
    }

    @Override
    protected byte[] getData() {
        return DeviceUtils.getByteValue(currUser);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // Success needs the ACK value in the ACK field, not an echo of the command code as in the
        // read commands; any other value gives the error string.
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            return CHANGE_USER_SUCCESSIFUL;
        } else {
            return CHANGE_USER_TIME_ERROR;
        }
    }
}
