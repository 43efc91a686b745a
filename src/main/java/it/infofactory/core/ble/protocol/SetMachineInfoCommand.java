/*
 * Sends the user selection and then the machine settings as two writes. With currCommmand at 0,
 * getCommand sends opcode 17 carrying selectedUser. A reply with 0x11 at ACK_FIELD increments
 * currCommmand and calls continueRun with SET_MACHINE_INFO_SUCCESSIFUL. After that, getCommand
 * sends SET_MACHINE_INFO_CMD with the four-byte getData payload.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class SetMachineInfoCommand extends BaseCommand {


    boolean isForRent;
    int selectedProgram;
    int selectedUser;
    private DeviceInfo deviceInfoData;
    /**
     * A value of 0 selects the opcode-17 user frame and 1 selects the machine-info frame. Only
     * notifyResponse changes it.
     */
    int currCommmand = 0;


    public SetMachineInfoCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, boolean isForRent,int selectedUser, int selectedProgram) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.isForRent = isForRent;
        this.selectedUser = selectedUser;
        this.selectedProgram = selectedProgram;
    }

    @Override
    protected byte[] getCommand() {
        if (currCommmand == 1)
            return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_MACHINE_INFO_CMD, getData());
        byte[] send = new byte[1];
        send[0] = DeviceUtils.getSingleByteValue(selectedUser);
        return WriteCharacteristicCommand.createCommandFrame((byte) 17, send);
    }

    @Override
    protected byte[] getData() {
        // Layout: byte 0 is 1 when isForRent and 0 otherwise, byte 1 is the program, byte 2 is the
        // user, and byte 3 is always 0xFF.
        byte[] data = new byte[4];
        if (isForRent) {
            data[0] = 0x1;
        } else {
            data[0] = 0;
        }

        data[1] = DeviceUtils.getSingleByteValue(selectedProgram);
        data[2] = DeviceUtils.getSingleByteValue(selectedUser);
        data[3] = (byte)0xFF;

        return data;
    }

    @Override
    public String notifyResponse(byte[] response) {
        // Every path returns null. On a 0x11 reply, the success key goes to continueRun instead of
        // back to the caller.
        if (response[WriteCharacteristicCommand.ACK_FIELD] != (byte) 0x11) {
            return null;
        }
        else {
           currCommmand++;
            continueRun(SET_MACHINE_INFO_SUCCESSIFUL);
            return null;
        }
    }

    @Override
    public void run() {
        byte[] bytes = getCommand();
        bleDeviceManager.writeCharacteristic(bytes);
    }


}
