/*
 * Builds the requests for reading device memory and decides from each reply whether to keep going.
 * getCommand returns the first request whose state field is still unset, in this order: machine
 * info (deviceType), state (status), memory size (dataLength), then one READ_FRAME_DATA request
 * per frame with the frame index as a single byte. While dataLength is -1, notifyResponse hands a
 * reply to setDataToLoad, and later replies go to setDataFragment. On completion,
 * onCommandSuccessiful copies a serial number from the start of the dump into DeviceInfo.
 */
package it.infofactory.core.ble.protocol;

import android.util.Log;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class ReadMemoryCommand extends BaseCommand {

    private static final String TAG = ReadMemoryCommand.class.getName();
    private static final byte GET_MEMORY_SIZE_CMD = 0x01;
    private static final byte READ_FRAME_DATA = 0x02;
    private byte[] data;

    private int dataLength = -1;
    private BleDeviceManager bleDeviceManager;
    private int missingFrames = 0;
    private DeviceInfo deviceInfo;
    private int currFrame = 0;
    private int deviceType = -1;
    /**
     * This is compared with the int -1 in getCommand. A byte -1 widens to -1, so the check holds
     * while the field keeps its initial value.
     */
    private byte status = -1;

    public ReadMemoryCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfo) {
        super(bleDeviceManager);
        this.deviceInfo = deviceInfo;
        Log.v(TAG, "data length " + dataLength);
    }

    private boolean notEmptyData(String string) {
        if (string == null || string.trim().length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Skips fixed ranges of frames at given frame positions.
     */
    private void optimizeCalls() {
        // At frame 40 the index jumps to 90, so frames 40 to 89 are never requested and
        // missingFrames drops by 50. The later cases skip smaller blocks from frame 93 onward.
        if (currFrame == 40) {
            currFrame += 50;
            missingFrames -= 50;
        } else if (currFrame == 93) {
            currFrame += 6;
            missingFrames -= 6;
        } else if (currFrame == 103) {
            currFrame += 6;
            missingFrames -= 6;
        } else if (currFrame == 113) {
            currFrame += 6;
            missingFrames -= 6;
        } else if (currFrame == 123) {
            currFrame += 8;
            missingFrames -= 6;
        } else if (currFrame == 133) {
            currFrame += 6;
            missingFrames -= 6;
        }
    }

    @Override
    protected byte[] getCommand() {
        if (deviceType == -1) {
            return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_MACHINE_INFO_CMD);
        }

        if (status == -1) {
            return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_STATE_CMD);
        }

        if (dataLength < 0) {
            Log.v(TAG, "Get data length");
            return WriteCharacteristicCommand.createCommandFrame(GET_MEMORY_SIZE_CMD);
        } else {
            Log.v(TAG, "Loading frame " + currFrame + "; missing frames: " + missingFrames);
            byte[] frame = {DeviceUtils.getSingleByteValue(currFrame)};
            byte[] bytes = WriteCharacteristicCommand.createCommandFrame(READ_FRAME_DATA, frame);
            // currFrame counts the requests sent, so by the time a reply arrives it already points
            // past the frame that reply carries.
            currFrame++;
            return bytes;
        }
    }

    public int getDataLength() {
        return dataLength;
    }

    protected byte[] getMemoryDump() {
        return data;
    }

    public int getMissingFrames() {
        return missingFrames;
    }

    protected int getNumOfMissingFrames() {
        return missingFrames;
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (dataLength == -1) {
            setDataToLoad(response);
            return continueRun(READ_MEMORY_ERROR);
        } else {
            setDataFragment(response);
            // Completion is measured in 8-byte frames. With dataLength 100, the reply after the
            // 13th frame request ends the read, since 13*8 = 104 >= 100.
            if (currFrame * 8 >= dataLength) {
                onCommandSuccessiful();
                return READ_MEMORY_SUCCESSIFUL;
            }
            // Otherwise the read finishes as successful once missingFrames is 0 or less, even if
            // fewer than dataLength bytes have been covered.
            if (missingFrames > 0) {
                return continueRun(READ_MEMORY_ERROR);
            }
        }
        onCommandSuccessiful();
        return READ_MEMORY_SUCCESSIFUL;
    }

    protected void onCommandSuccessiful() {
        deviceInfo.setSerialNumber(DeviceUtils.getLongValue(data, 0));
    }

    protected void setDataFragment(byte[] response) {
    }

    protected void setDataToLoad(byte[] response) {

    }
}
