/*
 * Loads the whole machine state through one command object that sends a chain of requests: current
 * time, serial number, state, then one request per timer. currCommandNum is the step shared by
 * getCommand, which builds the frame for the current step, and notifyResponse, which advances it
 * on each matching reply and sends the next frame. Results go into the EcodryDeviceInfo given at
 * construction.
 */
package it.infofactory.core.ble.protocol;

import android.util.Log;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

import java.util.Calendar;

/**
 * Comando per caricare tutte le informazioni
 */
public class LoadMachineCommand extends BaseCommand {
    private static final String TAG = "if."+LoadMachineCommand.class.getName();
    /**
     * Number of fixed steps before the timer requests: time, serial and state; a timer index is
     * the step minus this value.
     */
    private static final int ADD_COMMANDS_NUM = 3;

    private int timersNum;
    private int totalCommands;
    /**
     * Current step, from 0 up to totalCommands; it only moves forward, so reloading needs a new
     * instance.
     */
    private int currCommandNum = 0;

    private EcodryDeviceInfo deviceInfo;

    /**
     * Costruttore
     * @param bleDeviceManager      Il device manager da cui si è ottenuto il comando
     * @param deviceInfo            Data type info, usata successivamente per salvare localmente lo stato della macchina
     */
    public LoadMachineCommand(BleDeviceManager bleDeviceManager, EcodryDeviceInfo deviceInfo) {
        super(bleDeviceManager);
        timersNum = 5;
        // With five timers this gives 8 steps: steps 0 to 2 are fixed and steps 3 to 7 fetch
        // timers 0 to 4.
        totalCommands = timersNum + ADD_COMMANDS_NUM;
        this.deviceInfo = deviceInfo;
    }

    private byte[] getSerialCommand() {
        Log.d(TAG, "Requesting serial ");
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_SERIAL_CMD);
    }

    private byte[] getSetDateCommand() {
        Log.d(TAG, "Sending current time");
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // Calendar counts Sunday as 1, so subtracting 1 sends Sunday as 0 through Saturday as 6.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;

        // Minutes since midnight, e.g. 14:30 gives 870, sent as two bytes through getLswMsb then
        // getLswLsb after the day byte.
        int totTime = hour*60+minutes;

        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.SET_CURR_TIME, new byte[] {
                ByteUtils.getLswLsb(day),
                ByteUtils.getLswMsb(totTime),
                ByteUtils.getLswLsb(totTime)
        });
    }

    private byte[] getTimerCommand(int timerPos) {
        Log.d(TAG, "Sending timer_enabled " + timerPos);
        return WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_TIMER, new byte[] {
                ByteUtils.getLswLsb(timerPos)
        });
    }

    /**
     * Effettuo il parsing del timer
     * @param data  la stringa byte da parsare
     * @return  restituisco l'indice del timer, -1 se il timer non è impostato
     */


    private int parseTimer(byte[] data) {
        // A zero in byte 7, the days field, is treated as an empty timer slot and nothing is
        // stored.
        if (data[7] == 0) {
            Log.d(TAG, "timer not set");
            return -1;
        } else {
            // Byte 6 packs the slot index in the low 7 bits and the active flag in bit 7, e.g.
            // 0x82 is slot 2, active.
            int timerPosition = data[6] & 0x7F;
            boolean status = (data[6] & 0x80) == 0x80;
            Timer timer = new Timer();
            timer.setDays(data[7]);
            timer.setActive(status);

            // Start and end are minutes since midnight in two bytes each; 450 splits into 7 hours
            // and 30 minutes.
            int fromTime = ByteUtils.getIntValue(data[8], data[9]);
            int toTime = ByteUtils.getIntValue(data[10], data[11]);

            timer.setFromHour(fromTime / 60);
            timer.setFromMinute(fromTime % 60);
            timer.setToHour(toTime / 60);
            timer.setToMinute(toTime % 60);
            timer.setPosition(timerPosition);

            deviceInfo.getTimers()[timerPosition] = timer;
            Log.d(TAG, "loaded timer "+timer.toString());
            return timerPosition;
        }
    }

    /**
     * Same mapping as GetStateCommand.setState: bit 0 of byte 6 means on, bit 1 timer active, and
     * bytes 7 and 8 are the remaining times.
     */
    private void setState(byte[] data) {
        int mode = data[6];
        switch (mode) {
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
            default:
                break;
        }
        deviceInfo.setRemainingDelayTime(ByteUtils.getIntValue(data[7]));
        deviceInfo.setRemainingTurnOnTime(ByteUtils.getIntValue(data[8]));
    }


    @Override
    protected byte[] getCommand() {
        if (currCommandNum == 0) {
            return getSetDateCommand();
        }
        if (currCommandNum == 1) {
            return getSerialCommand();
        }
        if (currCommandNum == 2) {
            return  WriteCharacteristicCommand.createCommandFrame(WriteCharacteristicCommand.GET_STATE_CMD);
        }
        // Steps 3 and up ask for a timer, e.g. step 4 requests timer 1.
        return getTimerCommand(currCommandNum - ADD_COMMANDS_NUM);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // Each branch needs both the expected step and the matching reply type; a reply that fits
        // no branch returns the error string and leaves the counter unchanged.
        if (currCommandNum == 0 && data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.ACK) {
            // The counter must rise before continueRun, since run rebuilds the frame from
            // currCommandNum; continueRun returns null once the next frame is written, so null
            // from notifyResponse means the chain is still running.
            currCommandNum++;
            Log.d(TAG, "Curr time sent correctly");
            return continueRun(LOAD_MACHINE_STATE_ERROR);
        }else if (currCommandNum == 1 && data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_SERIAL_CMD) {
            Log.d(TAG, "FOR TESTING ONLY!!!! Serial number "+currCommandNum+" loaded correctly");
            currCommandNum++;
            long serialNumber=DeviceUtils.getLongValueBigEndian(data, 6);
            deviceInfo.setSerialNumber(serialNumber);
            Log.d(TAG,"serial number is "+serialNumber);
            return continueRun(LOAD_MACHINE_STATE_ERROR);
        }
        else if (currCommandNum == 2 && data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_STATE_CMD) {
            Log.d(TAG,"machine info "+currCommandNum+" loaded correctly");
            currCommandNum++;
            setState(data);
            return continueRun(LOAD_MACHINE_STATE_ERROR);
        } else if (currCommandNum < totalCommands && data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_TIMER) {
            Log.d(TAG,"Timer "+currCommandNum+" loaded correctly");
            currCommandNum++;
            parseTimer(data);
            // Reaching totalCommands after the last timer ends the chain with success instead of
            // sending another frame.
            if (currCommandNum == totalCommands) {
                return LOAD_MACHINE_STATE_SUCCESSIFUL;
            }
            return continueRun(LOAD_MACHINE_STATE_ERROR);
        }
        return LOAD_MACHINE_STATE_ERROR;
    }
}
