/*
 * Requests the remaining cycle time with a frame that carries no data, and checks that the reply
 * echoes the same command code before reading it.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Leggo il tempo rimanente del ciclo
 */
public class GetCycleTimeCommand extends BaseCommand{
    private DeviceInfo deviceInfoData;

    public GetCycleTimeCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    /**
     * Takes byte 6 and bytes 7 and 8 of the reply, so a frame shorter than 9 bytes throws
     * ArrayIndexOutOfBoundsException here.
     */
    private void setTimeRemaining(byte[] data) {
        byte phase = data[6];
        byte timeMsb = data[7];
        byte timeLsb = data[8];
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_CYCLE_TIME_CMD);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // The reply counts as valid when its ACK field holds GET_CYCLE_TIME_CMD itself.
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_CYCLE_TIME_CMD) {
            setTimeRemaining(data);
            return CYCLE_TIME_SUCCESSIFUL;
        } else {
            return CYCLE_TIME_ERROR;
        }
    }
}
