/*
 * Asks the device for its run state and writes the answer into a shared EcodryDeviceInfo.
 * getCommand builds a request frame with no data. notifyResponse accepts only a reply whose
 * command ID byte is GET_STATE_CMD, then has setState decode byte 6 into the on and timer flags
 * and bytes 7 and 8 into the remaining delay and turn-on times.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.rxBLE.commands.BLEBaseCommand;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

public class GetStateCommand extends BLEBaseCommand {

    public static final String SUCCESS = "ecodry.StartCommand.SUCCESS";
    public static final String FAILED = "ecodry.StartCommand.FAILED";
    private static final String TAG = "if." + GetStateCommand.class.getSimpleName();
    /**
     * The caller's model object. It is mutated in place when a matching reply arrives, so the
     * caller sees the new state without a return value.
     */
    private EcodryDeviceInfo deviceInfoData;

    public GetStateCommand(EcodryDeviceInfo deviceInfoData) {
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    public byte[] getCommand() {
        return createCommand(EcodryCommandsId.GET_STATE_CMD, null, 0);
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
        // The length test keeps the command ID read inside the array. A reply for another command
        // is reported as FAILED, and the model is left untouched.
        if (response.length > BLEProtocolConstants.POS_COMMAND_ID &&
                response[BLEProtocolConstants.POS_COMMAND_ID] == EcodryCommandsId.GET_STATE_CMD) {
            setState(response);
            return CommandExecutionStatus.SUCCESS;
        }
        return CommandExecutionStatus.FAILED;
    }

    private void setState(byte response[]) {
        // Byte 6 acts as two flags: 0 is off with no timer, 1 is on, 2 is off with the timer
        // active, and 3 is on with the timer active. Any other value, including bytes above 127,
        // which read as negative, leaves both flags as they were.
        int result = response[6];
        switch (result) {
            case 0:
                deviceInfoData.setOn(false);
                deviceInfoData.setDeviceTimerActive(false);
                break;
            case 1:
                deviceInfoData.setOn(true);
                deviceInfoData.setDeviceTimerActive(false);
                break;
            case 2:
                deviceInfoData.setOn(false);
                deviceInfoData.setDeviceTimerActive(true);
                break;
            case 3:
                deviceInfoData.setOn(true);
                deviceInfoData.setDeviceTimerActive(true);
                break;
        }
        // These fields are written even when the state code matched no case.
        deviceInfoData.setRemainingDelayTime(ByteUtils.getIntValue(response[7]));
        deviceInfoData.setRemainingTurnOnTime(ByteUtils.getIntValue(response[8]));

    }
}
