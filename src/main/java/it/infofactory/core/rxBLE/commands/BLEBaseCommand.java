/*
 * Builds outgoing BLE protocol frames and collects incoming notification chunks into a fixed
 * 20-byte buffer until a whole response frame has arrived. addNotification appends chunks,
 * isFrameCompleted reads the header to decide whether enough bytes are present, getResponse copies
 * out the filled part, and resetResponse rewinds the fill count so the same buffer serves the next
 * exchange. createCommand lays out version, addresses, command id and an optional length-prefixed
 * payload, then returns the result of ByteArrayUtils.checkSum on that array. Subclasses interpret
 * a completed frame in notifyResponse.
 */
package it.infofactory.core.rxBLE.commands;

import android.util.Log;

import it.infofactory.core.ByteArrayUtils;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ble.DeviceUtils;

public abstract class BLEBaseCommand extends it.infofactory.core.BaseCommand {
    protected static final String COMMAND_FAILED = ".FAILED";
    protected static final String COMMAND_SUCCESS = ".SUCCESS";
    private static final int MAX_FRAME_SIZE = 20;
    private static final String TAG = "if.BLEBaseCommand";
    /**
     * Reused for every frame; bytes that would go past its 20 slots are dropped rather than
     * stored.
     */
    private byte[] response = new byte[MAX_FRAME_SIZE];
    /**
     * Count of valid bytes in response; slots past it may still hold bytes from an earlier frame.
     */
    private int responseLenght = 0;

    @Override
    public void addNotification(byte[] response) {
        int available = this.response.length - this.responseLenght;
        // Clamps the copy to the free space, e.g. 15 bytes held and an 8-byte chunk gives
        // available 5, count 5, and 3 bytes discarded.
        int count = Math.min(response.length, Math.max(available, 0));
        if (count < response.length) {
            Log.w(TAG, "addNotification: Response exceeds MAX FRAME SIZE, " + (response.length - count) + " bytes discarded Thread " + Thread.currentThread().getName());
        }
        for (int i = 0; i < count; i++) {
            this.response[this.responseLenght + i] = response[i];
        }
        this.responseLenght += count;
        Log.v(TAG, "addNotification: Response lenght " + this.responseLenght + " Thread " + Thread.currentThread().getName());
        // Prints the whole 20-byte buffer, so bytes past responseLenght may be stale.
        Log.v(TAG, "addNotification: Response: " + DeviceUtils.printBytesinHexStr(this.response) + " Thread " + Thread.currentThread().getName());
    }

    @Override
    protected byte[] createCommand(byte commandId, byte[] data, int protoVersion) {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        // Total frame size is payload length plus 9, or 8 with no payload, e.g. a 3-byte payload
        // gives a 12-byte frame.
        if (dataLength != 0) {
            dataLength += BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD;
        } else {
            dataLength += BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD;
        }
        // The command id is placed at POS_COMMAND_ID in an array sized for the whole frame.
        byte[] resArray = super.createEmptyCommand(commandId, BLEProtocolConstants.POS_COMMAND_ID, dataLength);
        resArray[BLEProtocolConstants.POS_PROTO_VERSION] = ByteUtils.getSingleByteValue(protoVersion);
        resArray[BLEProtocolConstants.POS_DEST_ADDR] = BLEProtocolConstants.DEFAULT_DESTINATION_ADDRESS_VALUE;
        resArray[BLEProtocolConstants.POS_SOURCE_ADDR] = BLEProtocolConstants.DEFAULT_SOURCE_ADDRESS_VALUE;
        // dataLength is now at least 8, so this holds only for a non-empty payload; an empty array
        // gets no size byte.
        if (!(data == null || dataLength < BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD)) {
            resArray[BLEProtocolConstants.POS_DATA_SIZE] = ByteUtils.getLswLsb(data.length);
            for (int i = 0; i < data.length; i++) {
                // Payload bytes follow the size byte, starting at offset 6.
                resArray[BLEProtocolConstants.POS_DATA_SIZE + 1 + i] = data[i];
            }
        }
        return ByteArrayUtils.checkSum(resArray);
    }

    @Override
    public String getCommandAction() {
        return getClass().getName();
    }

    @Override
    public String getCommandFailed() {
        return getClass().getName() + COMMAND_FAILED;
    }

    @Override
    public String getCommandSuccess() {
        return getClass().getName() + COMMAND_SUCCESS;
    }

    @Override
    public long getCommandTimeout() {
        return 2000;
    }

    @Override
    public int getCurrCommandIndex() {
        return 0;
    }

    @Override
    public int getNumOfCommandsToExecute() {
        return 0;
    }

    @Override
    public byte[] getResponse() {
        // Copies only the filled part so stale bytes past responseLenght never reach callers.
        byte[] result = new byte[this.responseLenght];
        for (int i = 0; i < this.responseLenght; i++) {
            result[i] = this.response[i];
        }
        return result;
    }

    @Override
    public boolean isFrameCompleted() {
        boolean completed = false;
        // The header must be fully present before the ACK and size bytes can be read.
        if (this.responseLenght < BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
            return false;
        }
        if (this.responseLenght < BLEProtocolConstants.POS_ACK) {
            return false;
        }
        byte commandId;
        int currFrameSize;
        // ACK (-1) and NACK (-2) frames carry no payload
        if (this.response[BLEProtocolConstants.POS_ACK] == BLEProtocolConstants.ACK || this.response[BLEProtocolConstants.POS_ACK] == BLEProtocolConstants.NACK) {
            currFrameSize = BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD;
        } else {
            commandId = this.response[BLEProtocolConstants.POS_COMMAND_ID];
            // Masking reads the size byte as unsigned, e.g. 3 gives an expected frame of 12 bytes.
            currFrameSize = (this.response[BLEProtocolConstants.POS_DATA_SIZE] & 255) + BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD;
        }
        Log.v(TAG, "isFrameCompleted: currFrameSize " + currFrameSize);
        // A declared size over 20 could never be reached in the buffer, so it falls back to 9,
        // e.g. size byte 15 gives 24 and is replaced by 9.
        if (currFrameSize > MAX_FRAME_SIZE) {
            Log.w(TAG, "Expected frame size is bigger than MAX FRAME SIZE Thread " + Thread.currentThread().getName());
            currFrameSize = BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD;
        }
        if (this.responseLenght >= currFrameSize) {
            completed = true;
        }
        if (completed) {
            Log.v(TAG, "Received " + this.responseLenght + " bytes of " + currFrameSize + " Thread " + Thread.currentThread().getName());
        }
        return completed;
    }

    /**
     * A response counts as valid only when non-empty and its byte at POS_COMMAND_ID equals ACK.
     */
    protected boolean isValidResponse(byte[] response) {
        if (response.length == 0) {
            return false;
        }
        if (response == null || response.length == 0) {
            return false;
        }
        return response[BLEProtocolConstants.POS_COMMAND_ID] == BLEProtocolConstants.ACK;
    }

    @Override
    public boolean notifyProgress() {
        return false;
    }

    @Override
    public abstract CommandExecutionStatus notifyResponse(byte[] response, String address, int port);

    @Override
    public void resetResponse() {
        // Only the count is reset; the next addNotification overwrites the old bytes from offset
        // 0.
        this.responseLenght = 0;
    }
}
