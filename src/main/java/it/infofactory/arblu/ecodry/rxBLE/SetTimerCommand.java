/*
 * Writes one timer slot to the device and, once the device acknowledges, mirrors the change in
 * deviceInfoData's timers array. The payload layout matches what LoadMachineCommand.parseTimer
 * decodes on the read side. A timer with no days selected clears the local slot instead of storing
 * it.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ProtocolConstants;
import it.infofactory.core.rxBLE.commands.BLEBaseCommand;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

public class SetTimerCommand extends BLEBaseCommand {

    public static final String SUCCESS = "ecodry.SetTimerCommand.SUCCESS";
    public static final String FAILED = "ecodry.SetTimerCommand.FAILED";

    private EcodryDeviceInfo deviceInfoData;
    private Timer mNewTimer;

    public SetTimerCommand(EcodryDeviceInfo deviceInfoData, Timer timerData) {

        this.deviceInfoData = deviceInfoData;
        mNewTimer = timerData;
    }

    /**
     * Six bytes: the slot number with the active flag, the day mask, two bytes of start minutes,
     * and two bytes of end minutes.
     */
    private byte[] getData() {
        byte[] data = new byte[6];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        int pos = mNewTimer.getPosition();
        // The active flag goes in the top bit. For example, slot 3 when active gives 3+128 = 131
        // (0x83), and parseTimer splits it back into 3 and true.
        if (mNewTimer.isActive())
            pos += 128;
        data[0] = ByteUtils.getLswLsb(pos);
        data[1] = mNewTimer.getDays();
        // Minutes since midnight. For example, 07:30 gives 450.
        int time = mNewTimer.getFromHour() * 60 + mNewTimer.getFromMinute();
        data[2] = ByteUtils.getLswMsb(time);
        data[3] = ByteUtils.getLswLsb(time);
        time = mNewTimer.getToHour() * 60 + mNewTimer.getToMinute();
        data[4] = ByteUtils.getLswMsb(time);
        data[5] = ByteUtils.getLswLsb(time);

        return data;
    }

    @Override
    public byte[] getCommand() {
        return createCommand(EcodryCommandsId.SET_TIMER, getData(), 0);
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
        // Only the ACK byte is checked. The command ID is not looked at.
        if (response[BLEProtocolConstants.POS_ACK] == ProtocolConstants.ACK) {
            // A zero day mask means an empty slot, the same rule parseTimer uses when loading. The
            // local entry is set to null so that both paths agree.
            if (mNewTimer.getDays() != 0)
                deviceInfoData.getTimers()[mNewTimer.getPosition()] = mNewTimer;
            else
                deviceInfoData.getTimers()[mNewTimer.getPosition()] = null;
            return CommandExecutionStatus.SUCCESS;
        } else
            return CommandExecutionStatus.FAILED;
    }


}
