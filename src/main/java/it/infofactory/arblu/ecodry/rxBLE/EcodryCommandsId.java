/*
 * Holds the one-byte command identifiers that the command classes in this package pass to
 * createCommand and compare against the command ID byte of device responses. Some identifiers
 * share a value, so a command ID byte alone does not always tell which request a reply belongs to.
 */
package it.infofactory.arblu.ecodry.rxBLE;

public class EcodryCommandsId {
    public static final byte START_CMD = 0x01;
    public static final byte STOP_CMD = 0x02;
    public static final byte GET_STATE_CMD = 0x03;
    public static final byte PAUSE_CMD = 0x04;
    public static final byte GET_TIMER = 0x05;
    /**
     * Has the same value, 0x06, as GET_CYCLE_TIME_CMD, so a response whose ID byte is 0x06 matches
     * both constants.
     */
    public static final byte SET_TIMER = 0x06;
    public static final byte GET_CYCLE_TIME_CMD = 0x06;
    public static final byte GET_SERIAL_CMD = 0x07;
    public static final byte GET_MACHINE_INFO_CMD = 0x09;
    public static final byte SET_MACHINE_INFO_CMD = 0x0A;
    public static final byte GET_RENT_INFO_CMD = 0x0B;
    public static final byte SET_RENT_INFO_CMD = 0x0C;
    public static final byte GET_MACHINE_COUNTERS_CMD = 0x0D;
    public static final byte RESET_COUNTERS_CMD = 0x0E;
    public static final byte GET_USER_CMD = 0x0F;
    public static final byte SET_USER_CMD = 0x10;
    public static final byte GET_USER_MAPPING_CMD = 0x11;
    public static final byte RESET_USER_MAPPING_CMD = 0x12;
    public static final byte GET_HISTORIC_DATA_CMD = 0x13;
    public static final byte GET_PROGRAM_CMD = 0x14;
    public static final byte SET_PROGRAM_CMD = 0x15;
    public static final byte SET_PHASE_TIME_CMD = 0x16;
    public static final byte CHANGE_USER_CMD = 0x17;
    public static final byte RESET_RENT_COUNTER_CMD = 0x18;
    /**
     * Has the same value, 0x04, as PAUSE_CMD. LoadMachineCommand sends it as its first step to
     * push the phone's clock to the device.
     */
    public static final byte SET_CURR_TIME = 0x04;
}
