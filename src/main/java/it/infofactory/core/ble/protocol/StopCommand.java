package it.infofactory.core.ble.protocol;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class StopCommand extends BaseCommand {

    private EcodryDeviceInfo deviceInfoData;

    public StopCommand(BleDeviceManager bleDeviceManager, EcodryDeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.STOP_CMD);
    }

    @Override
    public String notifyResponse(byte[] response) {
        // On 0xFF the device is marked off and the remaining delay is cleared. The remaining
        // on-time is not touched. A failure returns the stop.error key.
        if (response[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            deviceInfoData.setOn(false);
            deviceInfoData.setRemainingDelayTime(0);
            return STOP_SUCCESSIFUL;
        } else {
            return STOP_ERROR;
        }
    }

}
