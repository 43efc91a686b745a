/*
 * Asks the device for its machine counters with a frame that carries no data; when the reply
 * echoes the command code, setMachineCounters reads two values from it and a result string is
 * returned.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Ottengo i contatori della macchina
 */
public class GetMachineCountersCommand extends  BaseCommand {

    private DeviceInfo deviceInfoData;

    public GetMachineCountersCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    /**
     * Both values come from DeviceUtils.getLongValue, at offsets 10 and 6, so the reply must hold
     * data from offset 6 and reach beyond offset 10.
     */
    private void setMachineCounters(byte[] data) {
        long washCycles = DeviceUtils.getLongValue(data, 10);
        long faultCycles = DeviceUtils.getLongValue(data, 6);
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_MACHINE_COUNTERS_CMD);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // Any reply whose ACK field is not the command code yields the error string without
        // parsing.
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_MACHINE_COUNTERS_CMD) {
            setMachineCounters(data);
            return GET_MACHINE_COUNTERS_SUCCESSIFUL;
        } else {
            return GET_MACHINE_COUNTERS_ERROR;
        }
    }
}
