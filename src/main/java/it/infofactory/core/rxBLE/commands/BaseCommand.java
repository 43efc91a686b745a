/*
 * Base for deprecated BLE commands, each holding a BleDeviceManager and turning itself into one
 * characteristic write. A subclass supplies the bytes through getCommand, and run sends them
 * through the manager. continueRun wraps run so a caller gets a null or error String instead of an
 * exception. Subclasses turn reply bytes into a String in notifyResponse. The string constants
 * name a success and an error outcome for each device operation.
 */
package it.infofactory.core.rxBLE.commands;

import android.util.Log;

import it.infofactory.core.ble.BleDeviceManager;

@Deprecated
public abstract class BaseCommand {
	protected static final boolean isMagnetoMode = false;

    /**
     * Public limit of 8 data bytes per package; this class does not read it itself.
     */
    public static final int MAX_DATA_BYTES_FOR_PACKAGE = 8;

	private static final String TAG = "if.BaseCommand";
	/**
	 * Every operation below has a pair of identifiers, one ending in ".successiful" and one in
	 * ".error"; a caller can pass the error one to continueRun as its failure result.
	 */
	public static final String ID_COMMAND_SET = "it.sixtus.protocol.command.set";
	public static final String START_SUCCESSIFUL = "it.sixtus.command.start.successiful";
	public static final String START_ERROR = "it.sixtus.command.start.error";
	public static final String PAUSE_SUCCESSIFUL = "it.sixtus.command.pause.successiful";
	public static final String PAUSE_ERROR = "it.sixtus.command.pause.error";
	public static final String STOP_SUCCESSIFUL = "it.sixtus.command.stop.successiful";
	public static final String STOP_ERROR = "it.sixtus.command.stop.error";
	public static final String STATE_SUCCESSIFUL = "it.sixtus.command.state.successiful";
	public static final String STATE_ERROR = "it.sixtus.command.state.error";
	public static final String READ_MEMORY_SUCCESSIFUL = "it.sixtus.command.read.successiful";
	public static final String READ_MEMORY_ERROR = "it.sixtus.command.read.error";
	public static final String RESET_COUNTERS_SUCCESSIFUL = "it.sixtus.command.reset.successiful";
	public static final String RESET_COUNTERS_ERROR = "it.sixtus.command.reset.error";
	public static final String CYCLE_TIME_SUCCESSIFUL = "it.sixtus.command.cycleTime.successiful";
	public static final String CYCLE_TIME_ERROR = "it.sixtus.command.cycleTime.error";
	public static final String SET_TIMER_SUCCESSIFUL = "it.sixtus.command.setTimer.successiful";
	public static final String SET_TIMER_ERROR = "it.sixtus.command.setTimer.error";
	public static final String CHANGE_USER_SUCCESSIFUL = "it.sixtus.command.selectUser.successiful";
	public static final String CHANGE_USER_TIME_ERROR = "it.sixtus.command.selectUser.error";
	public static final String SERIAL_SUCCESSIFUL = "it.sixtus.command.serial.successiful";
	public static final String SERIAL_ERROR = "it.sixtus.command.serial.error";
	public static final String SET_PROGRAM_SUCCESSIFUL = "it.sixtus.command.setProgram.successiful";
	public static final String SET_PROGRAM_ERROR = "it.sixtus.command.setProgram.error";
	public static final String GET_PROGRAM_SUCCESSIFUL = "it.sixtus.command.getProgram.successiful";
	public static final String GET_PROGRAM_ERROR = "it.sixtus.command.getProgram.error";
	public static final String SET_PHASE_TIME_SUCCESSIFUL = "it.sixtus.command.setPhaseTime.successiful";
	public static final String SET_PHASE_TIME_ERROR = "it.sixtus.command.setPhaseTime.error";
	public static final String GET_USER_SUCCESSIFUL = "it.sixtus.command.getUser.successiful";
	public static final String GET_USER_ERROR = "it.sixtus.command.getUser.error";
	public static final String SET_USER_SUCCESSIFUL = "it.sixtus.command.setUser.successiful";
	public static final String SET_USER_ERROR = "it.sixtus.command.setUser.error";
	public static final String RESET_USER_MAPPING_SUCCESSIFUL = "it.sixtus.command.resetUserMapping.successiful";
	public static final String RESET_USER_MAPPING_ERROR = "it.sixtus.command.resetUserMapping.error";
	public static final String GET_USER_MAPPING_SUCCESSIFUL = "it.sixtus.command.getUserMapping.successiful";
	public static final String GET_USER_MAPPING_ERROR = "it.sixtus.command.getUserMapping.error";
	public static final String GET_MACHINE_COUNTERS_SUCCESSIFUL = "it.sixtus.command.getMachineCounters.successiful";
	public static final String GET_MACHINE_COUNTERS_ERROR = "it.sixtus.command.getMachineCounters.error";
	public static final String LOAD_MACHINE_STATE_SUCCESSIFUL = "it.sixtus.command.loadMachine.successiful";
	public static final String LOAD_MACHINE_STATE_ERROR = "it.sixtus.command.loadMachine.error";
	public static final String RESET_RENT_COUNTER_SUCCESSIFUL = "it.sixtus.command.resetRentCounter.successiful";
	public static final String RESET_RENT_COUNTER_ERROR = "it.sixtus.command.resetRentCounter.error";
	public static final String SET_RENT_INFO_SUCCESSIFUL = "it.sixtus.command.setRentInfo.successiful";
	public static final String SET_RENT_INFO_ERROR = "it.sixtus.command.setRentInfo.error";
	public static final String GET_RENT_INFO_SUCCESSIFUL = "it.sixtus.command.getRentInfo.successiful";
	public static final String GET_RENT_INFO_ERROR = "it.sixtus.command.getRentInfo.error";
	public static final String GET_MACHINE_INFO_SUCCESSIFUL = "it.sixtus.command.getMachineInfo.successiful";
	public static final String GET_MACHINE_INFO_ERROR = "it.sixtus.command.getMachineInfo.error";
	public static final String SET_MACHINE_INFO_SUCCESSIFUL = "it.sixtus.command.setMachineInfo.successiful";
	public static final String SET_MACHINE_INFO_ERROR = "it.sixtus.command.setMachineInfo.error";
	public static final String SET_PROGRAM_HEADER_SUCCESSIFUL = "it.sixtus.command.setProgramHeader.successiful";
	public static final String SET_PROGRAM_HEADER_ERROR = "it.sixtus.command.setProgramHeader.error";
	public static final String GET_PROGRAM_HEADER_SUCCESSIFUL = "it.sixtus.command.getProgramHeader.successiful";
	public static final String GET_PROGRAM_HEADER_ERROR = "it.sixtus.command.getProgramHeader.error";
	public static final String SET_1ST_PHASE_SUCCESSIFUL = "it.sixtus.command.setFirstPhase.successiful";
	public static final String SET_1ST_PHASE_ERROR = "it.sixtus.command.setFirstPhase.error";
	public static final String GET_1ST_PHASE_SUCCESSIFUL = "it.sixtus.command.getFirstPhase.successiful";
	public static final String GET_1ST_PHASE_ERROR = "it.sixtus.command.getFirstPhase.error";
	public static final String GET_HISTORIC_DATA_SUCCESSIFUL = "it.sixtus.command.getHistoricData.successiful";
	public static final String GET_HISTORIC_DATA_ERROR = "it.sixtus.command.getHistoricData.error";

	/**
	 * Called anew on every run, so a subclass may build the bytes at the moment of sending.
	 */
	protected abstract byte[] getCommand();
	protected BleDeviceManager bleDeviceManager;

	/**
	 * A null manager is accepted here; the failure only shows when run is called.
	 */
	public BaseCommand(BleDeviceManager bleDeviceManager) {
		this.bleDeviceManager = bleDeviceManager;
	}
	
	/**
	 * Takes the raw reply bytes from the device and gives back a String; its meaning is up to each
	 * subclass.
	 */
	public abstract String notifyResponse(byte[] response);

	/**
	 * Returns null when the write went through and the given message when run threw. For example,
	 * continueRun(START_ERROR) with no manager returns START_ERROR after printing the stack trace.
	 */
	public String continueRun(String errorMessage) {
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
			return errorMessage;
		}
		return null;
	}
	
	/**
	 * Default payload is null; subclasses that carry data override it.
	 */
	protected byte[] getData() {
		return null;
	}

	/**
	 * Checks the manager before logging or writing, so a missing manager writes nothing and throws
	 * a plain Exception.
	 */
	public void run() throws Exception {
        if (bleDeviceManager == null) {
            throw new Exception("No Bluetooth manage active");
        }
        Log.d(TAG, "Execute write " + this.getClass().getName());
        bleDeviceManager.writeCharacteristic(getCommand());
    }
}
