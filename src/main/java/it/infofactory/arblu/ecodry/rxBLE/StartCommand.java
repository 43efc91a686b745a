/*
 * Starts the machine for a given duration after a given delay, sending each value as one byte.
 * When the device acknowledges, the requested values are copied into the shared EcodryDeviceInfo,
 * both as the settings and as the remaining times. Until a later state read replaces these
 * remaining times, the model shows the requested values rather than the device's count.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ProtocolConstants;
import it.infofactory.core.rxBLE.commands.BLEBaseCommand;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

public class StartCommand extends BLEBaseCommand {

    public static final String SUCCESS = "ecodry.StartCommand.SUCCESS";
    public static final String FAILED = "ecodry.StartCommand.FAILED";
    private EcodryDeviceInfo mDeviceInfoData;


    private int mDuration;
    private int mDelay;

    public StartCommand(EcodryDeviceInfo deviceInfoData, int duration, int delay) {
        this.mDeviceInfoData = deviceInfoData;
        this.mDuration = duration;
        this.mDelay = delay;
    }

    @Override
    public byte[] getCommand() {

        byte[] cmdData = new byte[2];
        // Duration goes first and delay second. Each value is reduced to one byte by
        // ByteUtils.getSingleByteValue.
        cmdData[0] = ByteUtils.getSingleByteValue(mDuration);
        cmdData[1] = ByteUtils.getSingleByteValue(mDelay);
        return createCommand(EcodryCommandsId.START_CMD, cmdData, 0);
    }

    @Override
    public String getCommandSuccess() {
        return SUCCESS;
    }

    @Override
    public String getCommandFailed() {
        return FAILED;
    }

    @Override
    public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
        if (response[BLEProtocolConstants.POS_ACK] == ProtocolConstants.ACK) {
                // The on flag is set only when the run is immediate (no delay) and has a positive
                // duration. With a delay, the on flag is left as it was.
                if (this.mDuration > 0 && this.mDelay == 0)
                    this.mDeviceInfoData.setOn(true);
                mDeviceInfoData.setDelay(this.mDelay);
                mDeviceInfoData.setDuration(this.mDuration);
                // The remaining times start from the requested values, for example a delay of 10
                // and a duration of 30. GetStateCommand or LoadMachineCommand later overwrite them
                // with the device's own count.
                mDeviceInfoData.setRemainingDelayTime(this.mDelay);
                mDeviceInfoData.setRemainingTurnOnTime(this.mDuration);
            return CommandExecutionStatus.SUCCESS;
        } else {
            return CommandExecutionStatus.FAILED;
        }
    }
}
