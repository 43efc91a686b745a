/*
 * Requests the machine information with a data-less frame and accepts the reply only when its ACK
 * field echoes GET_MACHINE_INFO_CMD.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Ottengo tutti i dati della macchina in utilizzo
 */
public class GetMachineInfoCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;

    public GetMachineInfoCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    /**
     * Receives the whole reply frame, and only after the type check in notifyResponse has passed.
     */
    private void setMachineInfo(byte[] data) {
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_MACHINE_INFO_CMD);
    }

    @Override
    public String notifyResponse(byte[] data) {
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_MACHINE_INFO_CMD) {
            setMachineInfo(data);
            return GET_MACHINE_INFO_SUCCESSIFUL;
        } else {
            // Any reply of another type returns the error string without calling setMachineInfo.
            return GET_MACHINE_INFO_ERROR;
        }
    }
}
