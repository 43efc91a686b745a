/*
 * Sends a stop request with no data. When the device acknowledges, the shared EcodryDeviceInfo is
 * marked off and its remaining delay is cleared. Any reply without ACK leaves the model unchanged
 * and reports FAILED.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ProtocolConstants;
import it.infofactory.core.rxBLE.commands.BLEBaseCommand;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

public class StopCommand extends BLEBaseCommand {

    public static final String SUCCESS = "ecodry.StopCommand.SUCCESS";
    public static final String FAILED = "ecodry.StopCommand.FAILED";
    private EcodryDeviceInfo deviceInfoData;

    public StopCommand(EcodryDeviceInfo deviceInfoData) {
        super();
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    public byte[] getCommand() {
        return createCommand(EcodryCommandsId.STOP_CMD, null, 0);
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
            // Only the on flag and the remaining delay are reset. The remaining turn-on time and
            // the device timer flag keep their values until the next state read.
            this.deviceInfoData.setOn(false);
            deviceInfoData.setRemainingDelayTime(0);
            return CommandExecutionStatus.SUCCESS;
        } else {
            return CommandExecutionStatus.FAILED;
        }
    }
}
