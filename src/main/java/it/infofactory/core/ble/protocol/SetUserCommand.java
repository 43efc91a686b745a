/*
 * Writes a user record to the device over PACKETS acknowledged frames, adding a reset-history
 * frame when code, name and surname are all empty. The constructor serializes code, name and
 * surname into the 56-byte receivedData buffer. The missingFrames count decides how many times
 * notifyResponse asks continueRun for the next write. getCommand picks the frame for the current
 * currframe, and run() writes it through bleDeviceManager.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

import java.io.UnsupportedEncodingException;

public class SetUserCommand extends BaseCommand {

    private static final int PACKETS = 7;
    private static final int USER_SIZE = 56;
    private boolean sendResetHistory = false;
    private byte[] receivedData = new byte[USER_SIZE];
    private DeviceInfo deviceInfoData;
    private String name, surname;
    private String code;
    private int user;
    private int missingFrames;
    private int currframe;

    public SetUserCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int user, String code, String name, String surname) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.user = user;
        this.code = code;
        this.name = name;
        this.surname = surname;
        missingFrames = PACKETS;
        currframe = 0;

        // Null and the empty string count as empty, but a string of spaces does not. Only when all
        // three fields are empty does the extra frame raise missingFrames to 8.
        if ((code == null || code.length() == 0) && (name == null || name.length() == 0) && (surname == null || surname.length() == 0)) {
            sendResetHistory = true;
            missingFrames++;
        }

        initializeArray();
        toArrayOfBytes();
    }

    private void initializeArray() {
        for (int i = 0; i < receivedData.length; i++) {
            receivedData[i] = 0;
        }
    }

    /**
     * There is no bounds check here; it relies on serializeField's caps. Code is at most 16 bytes
     * and ends by 16, name at most 20 and ends by 36, and surname at most 20 and ends by 56,
     * exactly the buffer size.
     */
    private void setDataFragment(byte[] data, int start) {
        for (int i = 0; i < data.length; i++) {
            receivedData[i + start] = data[i];
        }
    }

    @Override
    protected byte[] getCommand() {
        // currframe reaches PACKETS only after seven acknowledged frames. Only the reset case has
        // an eighth frame, which sends opcode 18 with one zero byte.
        if (sendResetHistory && currframe == PACKETS) {
            return WriteCharacteristicCommand.createCommandFrame((byte) 18, new byte[1]);
        } else {
            return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_USER_CMD, getData());
        }
    }

    @Override
    protected byte[] getData() {
        // Each SET_USER_CMD frame carries these ten zero bytes; receivedData is not read here.
        byte[] res = new byte[10];
        return res;
    }

    protected byte[] getReceivedData() {
        return receivedData;
    }

    @Override
    public void run() {
        byte[] bytes = getCommand();
        bleDeviceManager.writeCharacteristic(bytes);
    }

    @Override
    public String notifyResponse(byte[] response) {
        // Each acknowledged frame moves on to the next, the reset-history one last. Anything but
        // 0xFF is a failure.
        if (response[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            currframe++;
            if (--missingFrames > 0) {
                return continueRun(SET_USER_ERROR);
            }
            return SET_USER_SUCCESSIFUL;
        }
        return SET_USER_ERROR;
    }

    protected void onCommandSuccessiful() {

    }

    protected byte[] serializeField(String value, int maxLen) {
        // a missing field is stored as empty
        if (value == null) {
            return new byte[0];
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }

        // This drops one char and retries until the UTF-8 bytes fit. For example, "ab€" is 5
        // bytes, so with maxLen 4 it becomes "ab" (2 bytes) and the multi-byte € is never split.
        if (bytes.length > maxLen)
            return serializeField(value.substring(0, value.length() - 1), maxLen);

        return bytes;
    }

    protected void toArrayOfBytes() {
        byte[] code = serializeField(this.code, 16);
        setDataFragment(code, 0);
        byte[] name = serializeField(this.name, 20);
        setDataFragment(name, 16);
        byte[] surname = serializeField(this.surname, 20);
        // 0x24 is 36 = 16 + 20, directly after the code and name areas.
        setDataFragment(surname, 0x24);
    }
}
