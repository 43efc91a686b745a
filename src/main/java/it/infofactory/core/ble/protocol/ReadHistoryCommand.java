/*
 * Downloads one user's history frame by frame and reassembles the payloads in an 80-byte buffer.
 * The first getCommand call sends opcode 17 with the user byte, and each later call sends
 * GET_HISTORIC_DATA_CMD with the user byte and the next frame index, starting at 0. Every reply
 * longer than 8 bytes goes through setDataFragment, which routes it by its ACK_FIELD byte and
 * lowers missingFrames. While frames remain, notifyResponse returns continueRun's result. At zero
 * it calls onCommandSuccessiful and returns READ_MEMORY_SUCCESSIFUL.
 */
package it.infofactory.core.ble.protocol;

import android.util.Log;

import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class ReadHistoryCommand extends BaseCommand {

    private static final String TAG = ReadHistoryCommand.class.getName();
    private static final byte GET_MEMORY_SIZE_CMD = 0x01;
    private static final byte READ_FRAME_DATA = 0x02;

    private int dataLength = -1;
    private BleDeviceManager bleDeviceManager;
    /**
     * The payload of frame n lands at offset n*8, so 80 bytes hold frames 0 to 9.
     */
    private byte[] data = new byte[80];
    /**
     * This is lowered once per reply longer than 8 bytes, of either kind, so the command completes
     * after eleven such replies.
     */
    private int missingFrames = 11;
    private DeviceInfo deviceInfo;
    /**
     * At -1 the opening opcode-17 request is still due. getCommand increments this on every call,
     * so after the first call it equals the index of the next frame to request.
     */
    private int currFrame = -1;
    private int start;
    private int currUser;

    public ReadHistoryCommand(BleDeviceManager bleDeviceManager, DeviceInfo deviceInfo, int currUser) {
        super(bleDeviceManager);
        this.deviceInfo = deviceInfo;
        Log.v(TAG, "data length " + dataLength);
        currFrame = -1;
        this.currUser = currUser;
    }

    private boolean notEmptyData(String string) {
        if (string == null || string.trim().length() <= 0) {
            return false;
        }
        return true;
    }

    private void setHistoryId(byte[] data, int packetLengtd) {
    }

    private void setHistoryRawData(byte[] data, int packetLengtd) {
        int frameNumber = DeviceUtils.getIntValue(data[7]);
        Log.v(TAG, "Data length= " + this.data.length + " data packet lenght " + packetLengtd + " frameNumber=" + frameNumber);
        // The frame index comes from byte 7 and the payload starts at byte 8. Example: frameNumber
        // 3, packetLengtd 9 and a 20-byte reply give offset 24 and count = min(8, min(56, 12)) =
        // 8, so reply bytes 8..15 go to data[24..31]. A frame of 10 or higher gives a count of 0
        // or less and copies nothing.
        int offset = frameNumber * 8;
        int start = 8;
        if (offset < 0) {
            return;
        }
        int count = Math.min(packetLengtd - 1, Math.min(this.data.length - offset, data.length - start));
        for (int i = 0; i < count; i++) {
            this.data[i + offset] = data[i + start];
        }
    }

    @Override
    protected byte[] getCommand() {
        Log.v(TAG, "Loading frame " + currFrame + "; missing frames: " + missingFrames);
        if (currFrame < 0) {
            byte[] history = {DeviceUtils.getSingleByteValue(currUser)};
            byte[] bytes = WriteCharacteristicCommand.createCommandFrame((byte) 17, history);
            currFrame++;
            return bytes;
        } else {
            byte[] frame = {DeviceUtils.getSingleByteValue(currUser), DeviceUtils.getSingleByteValue(currFrame)};
            byte[] bytes = WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_HISTORIC_DATA_CMD, frame);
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
        setDataFragment(response);
        if (missingFrames > 0) {
            return continueRun(READ_MEMORY_ERROR);
        }
        onCommandSuccessiful();
        return READ_MEMORY_SUCCESSIFUL;
    }

    protected void onCommandSuccessiful() {

    }

    protected void setDataFragment(byte[] response) {
        // Replies of 8 bytes or fewer are dropped without lowering missingFrames, so they do not
        // count toward completion.
        if (response.length <= 8) {
            return;
        }
        int dataLengtd = DeviceUtils.getIntValue(response[WriteCharacteristicCommand.DATA_LENGTH_FIELD]);
        // One is taken off the DATA_LENGTH_FIELD value here and setHistoryRawData takes off
        // another, so a field value of 10 copies at most 8 bytes.
        dataLengtd = dataLengtd - 1;
        // 0x11 is 17, the opcode of the opening request. Such replies go to setHistoryId, and
        // every other reply is copied as raw history.
        if (response[WriteCharacteristicCommand.ACK_FIELD] == 0x11) {
            setHistoryId(response, dataLengtd);
        } else {
            setHistoryRawData(response, dataLengtd);
        }

        missingFrames--;
    }

}
