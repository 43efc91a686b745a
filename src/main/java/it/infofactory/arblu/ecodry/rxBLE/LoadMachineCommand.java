/*
 * Loads the machine's initial data as one composite command run over MAX_TIMERS + 3 steps. Step 0
 * sends the current day and time, step 1 reads the serial number, step 2 reads the run state, and
 * each later step reads one timer slot. getCommand and isValidResponse both branch on
 * getCurrCommandIndex, so the step order in the two methods must stay in step. Every parsed value
 * is written into the shared EcodryDeviceInfo.
 */
package it.infofactory.arblu.ecodry.rxBLE;

import android.util.Log;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ProtocolConstants;
import it.infofactory.core.rxBLE.commands.BLECompositeCommand;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

import java.util.Calendar;

public class LoadMachineCommand extends BLECompositeCommand {
    public static final String SUCCESS = "ecodry.LoadMachineCommand.SUCCESS";
    public static final String FAILED = "ecodry.LoadMachineCommand.FAILED";
    private static final String TAG = "if." + LoadMachineCommand.class.getName();
    /**
     * Number of fixed steps before the timer reads. The timer slot number for a step is its index
     * minus this value.
     */
    private static final int ADD_COMMANDS_NUM = 3;
    /**
     * Static and read once, when the constructor runs, to size the sequence.
     */
    private static int timersNum = EcodryDeviceInfo.MAX_TIMERS;
    private EcodryDeviceInfo deviceInfo;

    public LoadMachineCommand(EcodryDeviceInfo deviceInfo) {
        // One step per timer slot plus the three fixed steps.
        super(timersNum + ADD_COMMANDS_NUM);
        this.deviceInfo = deviceInfo;
    }

    private byte[] getSerialCommand() {
        Log.d(TAG, "Requesting serial ");

        return createCommand(EcodryCommandsId.GET_SERIAL_CMD, null, 0);
    }

    private byte[] getSetDateCommand() {
        Log.d(TAG, "Sending current time");
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day_ runs from 0 for
        // Sunday to 6 for Saturday.
        int day_ = cal.get(Calendar.DAY_OF_WEEK) - 1;
        byte[] data = new byte[3];
        data[0] = ByteUtils.getLswLsb(day_);
        // Minutes since midnight. For example, 14:35 gives 14*60+35 = 875, which is sent over
        // data[1] and data[2] through getLswMsb and getLswLsb.
        int timeInMinutes = hour * 60 + min;
        data[1] = ByteUtils.getLswMsb(timeInMinutes);
        data[2] = ByteUtils.getLswLsb(timeInMinutes);

        return createCommand(EcodryCommandsId.SET_CURR_TIME, data, 0);
    }

    private byte[] getTimerCommand(int num) {
        Log.d(TAG, "Sending timer_enabled " + num);
        // The one data byte is the slot number being requested.
        return createCommand(EcodryCommandsId.GET_TIMER, new byte[]{ByteUtils.getLswLsb(num)}, 0);
    }

    @Override
    public byte[] getCommand() {
        // Index 0 sets the clock, 1 reads the serial number, 2 reads the state, and 3 onward read
        // timers.
        if (getCurrCommandIndex() == 0) {
            return getSetDateCommand();
        } else if (getCurrCommandIndex() == 1) {
            return getSerialCommand();

        } else if (getCurrCommandIndex() == 2) {
            return createCommand(EcodryCommandsId.GET_STATE_CMD, null, 0);
        } else {
            // For example, index 3 asks for slot 0 and index 5 asks for slot 2.
            return getTimerCommand(getCurrCommandIndex() - ADD_COMMANDS_NUM);
        }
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
    protected boolean isValidResponse(byte[] payload) {
        // ACK is 0xFF, -1 as a signed Java byte. For the clock step only the acknowledgement is
        // checked.
        if (getCurrCommandIndex() == 0 && payload[BLEProtocolConstants.POS_ACK] == ProtocolConstants.ACK) {
            Log.d(TAG, "Curr time sent correctly");
            return true;
        }
        if (getCurrCommandIndex() == 1 && payload[BLEProtocolConstants.POS_COMMAND_ID] == EcodryCommandsId.GET_SERIAL_CMD) {
            Log.d(TAG, "Serial number " + getCurrCommandIndex() + " loaded correctly");
            // The four BCD bytes after the data-size field are passed from the last to the first.
            long serialNumber = ByteUtils.BCDToDecimal(payload[BLEProtocolConstants.POS_DATA_SIZE + 4], payload[BLEProtocolConstants.POS_DATA_SIZE + 3],
                    payload[BLEProtocolConstants.POS_DATA_SIZE + 2], payload[BLEProtocolConstants.POS_DATA_SIZE + 1]);
            deviceInfo.setSerialNumber(serialNumber);
            Log.d(TAG, "serial number is " + serialNumber);
            return true;
        } else if (getCurrCommandIndex() == 2 &&
                payload[BLEProtocolConstants.POS_COMMAND_ID] == EcodryCommandsId.GET_STATE_CMD) {
            Log.d(TAG, "machine info " + getCurrCommandIndex() + " loaded correctly");
            setState(payload);
            return true;
        } else if (getCurrCommandIndex() < getNumOfCommandsToExecute() &&
                payload[BLEProtocolConstants.POS_COMMAND_ID] == EcodryCommandsId.GET_TIMER) {
            Log.d(TAG, "Timer " + getCurrCommandIndex() + " loaded correctly");
            // The slot returned by parseTimer is ignored. An empty slot (-1) still counts as a
            // valid response, so the sequence moves on.
            parseTimer(payload);
            return true;
        }
        return false;
    }

    private int parseTimer(byte response[]) {
        // Byte 7 is the day mask. When it is zero, the method returns before touching deviceInfo,
        // so whatever the timers array held for that slot is kept.
        if (response[7] == 0x00) {
            // no days selected: timer slot is empty
            Log.d(TAG, "timer not set");
            return -1;
        }
        // The low 7 bits give the slot and the top bit gives the active flag. For example, 0x82
        // gives slot 2, active. Masking works even though Java bytes are signed, because the sign
        // extension keeps bit 7 set.
        int position = response[6] & 127; // 1111111
        boolean timerActive = ((response[6] & 128) == 128); // 10000000
        Timer timer = new Timer();
        timer.setDays(response[7]);
        timer.setActive(timerActive);
        // Both times are minutes since midnight. For example, 875 becomes 875/60 = 14 and 875%60 =
        // 35, so 14:35.
        int timeInMinutes = ByteUtils.getIntValue(response[8], response[9]);
        int endTimeInMinutes = ByteUtils.getIntValue(response[10], response[11]);
        timer.setFromHour(timeInMinutes / 60);
        timer.setFromMinute(timeInMinutes % 60);
        timer.setToHour(endTimeInMinutes / 60);
        timer.setToMinute(endTimeInMinutes % 60);
        timer.setPosition(position);
        // The slot number from the masked byte, 0 to 127, is used directly as the array index.
        deviceInfo.getTimers()[position] = timer;
        Log.d(TAG, "loaded timer " + timer.toString());

        return position;
    }

    /**
     * Same state decoding as GetStateCommand.setState, applied here to the reply at step 2.
     */
    private void setState(byte response[]) {
        int result = response[6];
        switch (result) {
            case 0:
                deviceInfo.setOn(false);
                deviceInfo.setDeviceTimerActive(false);
                break;
            case 1:
                deviceInfo.setOn(true);
                deviceInfo.setDeviceTimerActive(false);
                break;
            case 2:
                deviceInfo.setOn(false);
                deviceInfo.setDeviceTimerActive(true);
                break;
            case 3:
                deviceInfo.setOn(true);
                deviceInfo.setDeviceTimerActive(true);
                break;
        }
        deviceInfo.setRemainingDelayTime(ByteUtils.getIntValue(response[7]));
        deviceInfo.setRemainingTurnOnTime(ByteUtils.getIntValue(response[8]));

    }
}
