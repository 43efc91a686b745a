/*
 * Sends SET_PHASE_TIME_CMD with newPhaseTime as the payload from
 * DeviceUtils.get2ByteValueBigEndian. It maps the reply to SET_PHASE_TIME_SUCCESSIFUL when
 * ACK_FIELD holds ACK and to SET_PHASE_TIME_ERROR otherwise. DeviceInfo is stored but not updated
 * on success.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class SetPhaseTimeCommand extends BaseCommand {

    private DeviceInfo deviceInfoData;
    private int newPhaseTime;

    public SetPhaseTimeCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int time) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.newPhaseTime = time;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_PHASE_TIME_CMD, getData());
    }

    @Override
    protected byte[] getData() {
        // Only the array returned by this helper goes on the wire, so a time wider than what it
        // encodes is cut by DeviceUtils, not here.
        return DeviceUtils.get2ByteValueBigEndian(newPhaseTime);
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.ACK) {
            return SET_PHASE_TIME_ERROR;
        }
        return SET_PHASE_TIME_SUCCESSIFUL;
    }
}
