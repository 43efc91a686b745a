/*
 * Writes one timer slot to the device and mirrors the result in the local timer array. getData
 * packs six bytes for SET_TIMER: the slot position with an active flag, the days byte, and the
 * start and stop times as minutes since midnight. On an ACK reply, the slot at the timer's
 * position is replaced by the new timer, or cleared when its days byte is 0.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class SetTimerCommand extends BaseCommand {

    private Timer mNewTimer;
    private EcodryDeviceInfo deviceInfoData;


    public SetTimerCommand(BleDeviceManager bleDeviceManager, EcodryDeviceInfo deviceInfoData, Timer newTimer) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
        this.mNewTimer = newTimer;
    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_TIMER, getData());
    }

    @Override
    protected byte[] getData() {
        byte[] data = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        int posiziotn = mNewTimer.getPosition();
        // Active timers add 0x80 to the position. For slot 2, an active timer sends getLswLsb(130)
        // and an inactive one sends getLswLsb(2).
        data[0] = mNewTimer.isActive() ? ByteUtils.getLswLsb(posiziotn + 0x80) : ByteUtils.getLswLsb(posiziotn);
        data[1] = mNewTimer.getDays();
        // A start of 7:30 gives 7*60+30 = 450, which getLswMsb and getLswLsb split into bytes 2
        // and 3. The stop time fills bytes 4 and 5 the same way.
        int startMinutes = mNewTimer.getFromHour() * 60 + mNewTimer.getFromMinute();
        data[2] = ByteUtils.getLswMsb(startMinutes);
        data[3] = ByteUtils.getLswLsb(startMinutes);

        int stopMinutes = mNewTimer.getToHour() * 60 + mNewTimer.getToMinute();
        data[4] = ByteUtils.getLswMsb(stopMinutes);
        data[5] = ByteUtils.getLswLsb(stopMinutes);

        return data;
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.ACK) {
            return SET_TIMER_ERROR;
        }

        // A days byte of 0 clears the slot. A position outside the timers array throws
        // ArrayIndexOutOfBoundsException after the device has already accepted the write.
        if (mNewTimer.getDays() != 0x00)
            deviceInfoData.getTimers()[mNewTimer.getPosition()] = mNewTimer;
        else deviceInfoData.getTimers()[mNewTimer.getPosition()] = null;
        return SET_TIMER_SUCCESSIFUL;
    }

}
