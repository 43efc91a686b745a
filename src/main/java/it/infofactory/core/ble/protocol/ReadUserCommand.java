/*
 * Reads one user record from the device in PACKETS requests. run() writes the frame from
 * getCommand, whose payload is the user and then the current frame index. Each reply carrying
 * GET_USER_CMD at ACK_FIELD lowers missingFrames and advances currframe. While frames remain,
 * notifyResponse returns continueRun's result; after the last one it calls parse and returns
 * GET_USER_SUCCESSIFUL.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class ReadUserCommand extends BaseCommand {

    private static final String TAG = ReadMemoryCommand.class.getName();
    private static final int PACKETS = 7;
    /**
     * This is 7 packets of 8 bytes each.
     */
    private static final int USER_SIZE = 56;
    private byte[] receivedData = new byte[USER_SIZE];
    private DeviceInfo deviceInfoData;
    private int user;
    private int missingFrames;
    private int currframe;

    public ReadUserCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfoData, int user) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.user = user;
        missingFrames = PACKETS;
        currframe = 0;
    }

    @Override
    protected byte[] getCommand() {
        // Opcode 0x0f carries the two-byte payload from getData: the user, then the frame index.
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_USER_CMD, getData());
    }

    @Override
    protected byte[] getData() {
        // Same layout as ReadHistoryCommand's frame requests, each value as a single byte.
        byte[] res = {DeviceUtils.getSingleByteValue(user), DeviceUtils.getSingleByteValue(currframe)};
        return res;
    }

    @Override
    public void run() {
        byte[] bytes = getCommand();
        bleDeviceManager.writeCharacteristic(bytes);
    }

    @Override
    public String notifyResponse(byte[] response) {
        // Success requires the GET_USER_CMD opcode in this byte rather than ACK. Any other value
        // returns GET_USER_ERROR without touching missingFrames or currframe.
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.GET_USER_CMD) {
            return GET_USER_ERROR;
        }
        if (missingFrames > 0) {
            setDataFragment(response);
            currframe++;
            // Starting from 7, the seventh accepted reply (for frame 6) brings missingFrames to 0
            // and triggers parse.
            if (missingFrames == 0) {
                parse();
                return GET_USER_SUCCESSIFUL;
            }
            return continueRun(READ_MEMORY_ERROR);
        } else {
            parse();
            return GET_USER_SUCCESSIFUL;
        }
    }

    protected void setDataFragment(byte[] response) {
        missingFrames--;
    }

    protected void parse() {
    }
}
