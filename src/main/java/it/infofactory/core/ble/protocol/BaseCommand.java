package it.infofactory.core.ble.protocol;

import android.util.Log;

import it.infofactory.core.ble.BleDeviceManager;

/**
 * Classe base da cui derivare tutti i comandi
 */

public abstract class BaseCommand {
    /**
     * Each command returns one of these strings from notifyResponse, one for success and one for
     * failure. Listeners tell outcomes apart only by the string value.
     */
    public static final String START_SUCCESSIFUL = "it.sixtus.command.start.successiful";
    public static final String START_ERROR = "it.sixtus.command.start.error";
    public static final String STOP_SUCCESSIFUL = "it.sixtus.command.stop.successiful";
    public static final String STOP_ERROR = "it.sixtus.command.stop.error";
    public static final String PAUSE_SUCCESSIFUL = "it.sixtus.command.pause.successiful";
    public static final String PAUSE_ERROR = "it.sixtus.command.pause.error";
    public static final String STATE_SUCCESSIFUL = "it.sixtus.command.state.successiful";
    public static final String STATE_ERROR = "it.sixtus.command.state.error";
    public static final String SERIAL_SUCCESSIFUL = "it.sixtus.command.serial.successiful";
    public static final String SERIAL_ERROR = "it.sixtus.command.serial.error";
    public static final String LOAD_MACHINE_STATE_SUCCESSIFUL = "it.sixtus.command.loadMachine.successiful";
    public static final String LOAD_MACHINE_STATE_ERROR = "it.sixtus.command.loadMachine.error";
    public static final String GET_USER_SUCCESSIFUL = "it.sixtus.command.getUser.successiful";
    public static final String GET_USER_ERROR = "it.sixtus.command.getUser.error";
    public static final String SET_USER_SUCCESSIFUL = "it.sixtus.command.setUser.successiful";
    public static final String SET_USER_ERROR = "it.sixtus.command.setUser.error";
    public static final String CHANGE_USER_SUCCESSIFUL = "it.sixtus.command.selectUser.successiful";
    public static final String CHANGE_USER_TIME_ERROR = "it.sixtus.command.selectUser.error";
    public static final String CYCLE_TIME_SUCCESSIFUL = "it.sixtus.command.cycleTime.successiful";
    public static final String CYCLE_TIME_ERROR = "it.sixtus.command.cycleTime.error";
    public static final String GET_PROGRAM_SUCCESSIFUL = "it.sixtus.command.getProgram.successiful";
    public static final String GET_PROGRAM_ERROR = "it.sixtus.command.getProgram.error";
    public static final String SET_PROGRAM_SUCCESSIFUL = "it.sixtus.command.setProgram.successiful";
    public static final String SET_PROGRAM_ERROR = "it.sixtus.command.setProgram.error";
    public static final String GET_PROGRAM_HEADER_SUCCESSIFUL = "it.sixtus.command.getProgramHeader.successiful";
    public static final String GET_PROGRAM_HEADER_ERROR = "it.sixtus.command.getProgramHeader.error";
    public static final String SET_PROGRAM_HEADER_SUCCESSIFUL = "it.sixtus.command.setProgramHeader.successiful";
    public static final String SET_PROGRAM_HEADER_ERROR = "it.sixtus.command.setProgramHeader.error";
    public static final String GET_1ST_PHASE_SUCCESSIFUL = "it.sixtus.command.getFirstPhase.successiful";
    public static final String GET_1ST_PHASE_ERROR = "it.sixtus.command.getFirstPhase.error";
    public static final String SET_1ST_PHASE_SUCCESSIFUL = "it.sixtus.command.setFirstPhase.successiful";
    public static final String SET_1ST_PHASE_ERROR = "it.sixtus.command.setFirstPhase.error";
    public static final String GET_HISTORIC_DATA_SUCCESSIFUL = "it.sixtus.command.getHistoricData.successiful";
    public static final String GET_HISTORIC_DATA_ERROR = "it.sixtus.command.getHistoricData.error";
    public static final String RESET_USER_MAPPING_SUCCESSIFUL = "it.sixtus.command.resetUserMapping.successiful";
    public static final String RESET_USER_MAPPING_ERROR = "it.sixtus.command.resetUserMapping.error";
    public static final String GET_RENT_INFO_SUCCESSIFUL = "it.sixtus.command.getRentInfo.successiful";
    public static final String GET_RENT_INFO_ERROR = "it.sixtus.command.getRentInfo.error";
    public static final String SET_RENT_INFO_SUCCESSIFUL = "it.sixtus.command.setRentInfo.successiful";
    public static final String SET_RENT_INFO_ERROR = "it.sixtus.command.setRentInfo.error";
    public static final String RESET_RENT_COUNTER_SUCCESSIFUL = "it.sixtus.command.resetRentCounter.successiful";
    public static final String RESET_RENT_COUNTER_ERROR = "it.sixtus.command.resetRentCounter.error";
    public static final String SET_MACHINE_INFO_SUCCESSIFUL = "it.sixtus.command.setMachineInfo.successiful";
    public static final String SET_MACHINE_INFO_ERROR = "it.sixtus.command.setMachineInfo.error";
    public static final String GET_MACHINE_INFO_SUCCESSIFUL = "it.sixtus.command.getMachineInfo.successiful";
    public static final String GET_MACHINE_INFO_ERROR = "it.sixtus.command.getMachineInfo.error";
    public static final String SET_PHASE_TIME_SUCCESSIFUL = "it.sixtus.command.setPhaseTime.successiful";
    public static final String SET_PHASE_TIME_ERROR = "it.sixtus.command.setPhaseTime.error";
    public static final String SET_TIMER_SUCCESSIFUL = "it.sixtus.command.setTimer.successiful";
    public static final String SET_TIMER_ERROR = "it.sixtus.command.setTimer.error";
    public static final String GET_MACHINE_COUNTERS_SUCCESSIFUL = "it.sixtus.command.getMachineCounters.successiful";
    public static final String GET_MACHINE_COUNTERS_ERROR = "it.sixtus.command.getMachineCounters.error";
    public static final String READ_MEMORY_SUCCESSIFUL = "it.sixtus.command.read.successiful";
    public static final String READ_MEMORY_ERROR = "it.sixtus.command.read.error";
    public static final String RESET_COUNTERS_SUCCESSIFUL = "it.sixtus.command.reset.successiful";
    public static final String RESET_COUNTERS_ERROR = "it.sixtus.command.reset.error";
    public static final String ID_COMMAND_SET = "it.sixtus.protocol.command.set";

    public static final int MAX_DATA_BYTES_FOR_PACKAGE = 8;

    protected static final boolean isMagnetoMode=false;
    private static final String TAG = "if.BaseCommand";
    /**
     * May be null. run() then throws instead of writing, so a command can be built without a
     * connection.
     */
    protected BleDeviceManager bleDeviceManager;


    /**
     * Costruttore
     *
     * @param bleDeviceManager L'istanza corrente di gestore del device collegato al telefono (puo' essere null se non serve per il comando)
     */
    public BaseCommand(BleDeviceManager bleDeviceManager) {
        this.bleDeviceManager = bleDeviceManager;
    }

    /**
     * Metodo utilizzato nei comandi composti da più richieste per non istanziare
     * un nuovo comando, ma per proseguire con l'invio della richiesta successiva.
     * @param errorString La stringa di errore da restituire in caso di fallimento
     * @return             null se il comando successivo è stato inviato correttamente, altrimenti errorString
     */
    public String continueRun(String errorString){
        try {
            run();
        } catch (Exception e) {
            e.printStackTrace();
            return errorString;
        }
        // Null only means the frame was handed to the manager, not that the device has answered.
        return null;
    }

    /**
     * Esegue il comando scrivendolo sulla caratteristica del device
     */
    public void run() throws Exception{
        // Throws a checked exception rather than failing later with a NullPointerException;
        // continueRun turns it into the caller's error string.
        if (bleDeviceManager == null) {
            throw new Exception("No Bluetooth manage active");
        }
        Log.d(TAG, "Execute write " + getClass().getName());
        // getCommand() is evaluated on every run, so a command whose frame depends on mutable
        // state (such as a step counter) sends the frame for its current step.
        bleDeviceManager.writeCharacteristic(getCommand());
    }

    /**
     * Metodo utilizzato per ottenere il commando in formato byte[]
     *
     * @return Il comando in formato byte[] pronto per la trasmissione
     */
    protected abstract byte[] getCommand();

    /**
     * Metodo utilizzato per restituire la parte dati dei comandi
     *
     * @return La parte dati del comando (null se non ci sono dati)
     */
    protected byte[] getData() {
        // Default for commands whose frame is only an opcode. run() never calls getData(), so a
        // subclass with a payload must pass it to createCommandFrame in its own getCommand().
        return null;
    }


    /**
     * Metodo da implementare per la gestione della risposta del device collegato al telefono
     *
     * @param data La risposta del comando inviato
     * @return La stringa con la descrizione dell'evento scatenato
     */
    public abstract String notifyResponse(byte[] data);
}
