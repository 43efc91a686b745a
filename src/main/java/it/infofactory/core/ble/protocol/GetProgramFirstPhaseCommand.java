/*
 * Reads the first phase of a program by sending GET_PROGRAM_CMD with the program number and a
 * second byte set to 1, then passes a reply echoing that code to setDataFragment.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Comando utilizzato per leggere la prima fase del programma
 */
public class GetProgramFirstPhaseCommand extends BaseCommand {
    private DeviceInfo deviceInfoData;
    private int program;

    public GetProgramFirstPhaseCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int program) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.program = program;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_PROGRAM_CMD, getData());
    }

    @Override
    protected byte[] getData() {
        // The data is two bytes, the program index from getSingleByteValue and then 1;
        // GetProgramHeaderCommand sends the same command with 0 here, so this byte is the only
        // difference between the two requests.
        return new byte[]{
                DeviceUtils.getSingleByteValue(program),
                1};
    }

    @Override
    public String notifyResponse(byte[] data) {
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_PROGRAM_CMD) {
            setDataFragment(data);
            return GET_1ST_PHASE_SUCCESSIFUL;
        } else {
            return GET_1ST_PHASE_ERROR;
        }
    }


    /**
     * Called with the full reply only after notifyResponse has matched the command code; being
     * protected, a subclass can override it to read the reply.
     */
    protected void setDataFragment(byte[] data) {
    }
}
