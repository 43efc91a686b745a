/*
 * Reads the header of a program; the request shares GET_PROGRAM_CMD with
 * GetProgramFirstPhaseCommand, and a reply echoing that code is passed to setDataFragment before
 * the success string is returned.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Comando utilizzato per leggere le caratteristiche del programma
 */
public class GetProgramHeaderCommand extends BaseCommand {
    private DeviceInfo deviceInfoData;
    private int program;

    public GetProgramHeaderCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int program) {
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
        // The program index goes first, from getSingleByteValue, then a 0 that separates this
        // request from the first-phase one, which sends 1 in the same place.
        return new byte[]{
                DeviceUtils.getSingleByteValue(program),
                0};
    }

    @Override
    public String notifyResponse(byte[] data) {
        if (data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_PROGRAM_CMD) {
            setDataFragment(data);
            return GET_PROGRAM_HEADER_SUCCESSIFUL;
        } else {
            return GET_PROGRAM_HEADER_ERROR;
        }
    }

    /**
     * Receives the whole matched reply frame; a subclass can override it to keep the header
     * fields.
     */
    protected void setDataFragment(byte[] data) {
    }
}
