/*
 * Holds the state of one device as the app models it: a power flag, delay and duration values with
 * their remaining counters, a device-timer flag, and a fixed array of timer slots. Static helpers
 * turn a single-bit day code into an index, and then into a label from the timer_days string
 * array. The slot search counts a slot as free when it is empty or has no days set.
 */
package it.infofactory.arblu.ecodry.model;

import android.content.Context;

import it.arblu.ecodry.R;
import it.infofactory.core.ble.DeviceInfo;

/**
 * Informazioni sul dispositivo ECODRY
 */
public class EcodryDeviceInfo extends DeviceInfo {
    public static int MAX_TIMERS=50;

    public static float MAX_TIMER_MINUTE=90f;  // 90 minuti
    public static float MIM_TIMER_MINUTE=0f;  // 0 minuti

    /**
     * With the defaults this is 90 - 0 = 90 minutes. It follows the static fields if they are
     * reassigned.
     */
    public static float getTimeMinuteDiff() {
        return MAX_TIMER_MINUTE-MIM_TIMER_MINUTE;
    }

    /**
     * Sized from MAX_TIMERS when the instance is built, so changing MAX_TIMERS later does not
     * resize existing arrays. setTimers may replace it with an array of another length, and the
     * slot search then follows that length.
     */
    private Timer[] mTimers = new Timer[MAX_TIMERS];
    private int mDelay=0;
    private int mDuration=0;
    private boolean on=false;
    private int mRemainingDelayTime=0;
    private int mRemainingTurnOnTime=0;
    private boolean mDeviceTimerActive=false;

    /**
     * Accepts exactly one set bit: 0x80 gives 0, and 0x1 through 0x40 give 1 through 7 (for
     * example 0x4 gives 3). Zero, or any mix of bits such as 0x3, gives -1.
     */
    public static int getDays(byte days) {
        switch(days) {
            case (byte)0x80: return 0;
            case (byte)0x1: return 1;
            case (byte)0x2: return 2;
            case (byte)0x4: return 3;
            case (byte)0x8: return 4;
            case (byte)0x10: return 5;
            case (byte)0x20: return 6;
            case (byte)0x40: return 7;
            default: return -1;
        }
    }

    /**
     * Chains the two overloads, so a byte that is not a single bit becomes -1 and then null.
     */
    public static String getDays(Context ctx, byte code) {
        return getDays(ctx, getDays(code));
    }

    /**
     * Returns null when the index is negative, as with -1 from the byte overload, or past the end
     * of the string array.
     */
    public static String getDays(Context ctx, int code) {
        String[] arr=ctx.getResources().getStringArray(R.array.timer_days);
        if (code>=0 && code<arr.length) {
            return arr[code];
        }
        else {
            return null;
        }
    }

    public int getDelay() {
        return mDelay;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Scans in index order and returns the first slot that is null or whose day mask is 0. Returns
     * -1 when every slot holds a timer with days set.
     */
    public int getFirstTimerAvailable() {
        for (int i = 0; i < mTimers.length; i++) {
            if (mTimers[i]==null) {
                return i;
            }
            else
            if (mTimers[i].getDays()==0) {
                return i;
            }
        }
        return -1;
    }

    public int getRemainingDelayTime() {
        return mRemainingDelayTime;
    }

    public int getRemainingTurnOnTime() {
        return mRemainingTurnOnTime;
    }

    public Timer[] getTimers() {
        return mTimers;
    }

    public boolean hasActiveTimers() {
        return false;
    }

    public boolean isDeviceTimerActive() {
        return mDeviceTimerActive;
    }

    public boolean isOn() {
        return on;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public void setDeviceTimerActive(boolean deviceTimerActive) {
        mDeviceTimerActive = deviceTimerActive;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setRemainingDelayTime(int remainingDelayTime) {
        mRemainingDelayTime = remainingDelayTime;
    }

    public void setRemainingTurnOnTime(int remainingTurnOnTime) {
        mRemainingTurnOnTime = remainingTurnOnTime;
    }

    public void setTimers(Timer[] timers) {
        this.mTimers = timers;
    }
}
