/*
 * Starts the device with a duration and a delay, each sent as a single byte after START_CMD. On an
 * ACK reply, notifyResponse copies both values into the EcodryDeviceInfo as totals and as
 * remaining times. It marks the device on only for an immediate start. get() exposes the built
 * frame publicly.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

public class StartCommand extends BaseCommand {

    private int mDuration;
    private int mDelay;
    private EcodryDeviceInfo mDeviceInfoData;

    public StartCommand(BleDeviceManager bleDeviceManager, EcodryDeviceInfo deviceInfoData, int duration, int delay) {
        super(bleDeviceManager);
        this.mDeviceInfoData = deviceInfoData;
        this.mDuration = duration;
        this.mDelay = delay;
    }

    public byte[] get() {
        return getCommand();
    }

    @Override
    protected byte[] getCommand() {
        byte[] data = {0x0, 0x0};
        data[0] = ByteUtils.getSingleByteValue(mDuration);
        data[1] = ByteUtils.getSingleByteValue(mDelay);
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.START_CMD, data);
    }

    @Override
    public String notifyResponse(byte[] response) {
        if (response[WriteCharacteristicCommand.ACK_FIELD] != WriteCharacteristicCommand.ACK) {
            return START_ERROR;

        } else {
            // Only an immediate start (duration > 0, delay 0) sets the on flag. A duration of 30
            // with a delay of 10 leaves the flag as it was, while still recording a remaining
            // delay of 10 and a remaining on time of 30.
            if (mDuration > 0 && mDelay == 0)
                mDeviceInfoData.setOn(true);
            mDeviceInfoData.setDelay(mDelay);
            mDeviceInfoData.setDuration(mDuration);
            mDeviceInfoData.setRemainingDelayTime(mDelay);
            mDeviceInfoData.setRemainingTurnOnTime(mDuration);

            return START_SUCCESSIFUL;

        }
    }
}
