/*
 * Reads the machine state into the EcodryDeviceInfo given at construction, which is updated in
 * place. notifyResponse checks the reply length and its echoed command code before setState
 * decodes byte 6 into power and timer flags and bytes 7 and 8 into two remaining times.
 */
package it.infofactory.core.ble.protocol;

import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;

/**
 * Comando per leggere lo stato della macchina
 */
public class GetStateCommand extends BaseCommand {
    private static final String TAG = "if."+GetStateCommand.class.getSimpleName();
    private EcodryDeviceInfo deviceInfoData;



    public GetStateCommand(BleDeviceManager bleDeviceManager, EcodryDeviceInfo deviceInfoData) {
        super(bleDeviceManager);
        this.deviceInfoData = deviceInfoData;
    }

    /**
     * Recupera lo stato dei campi nella classe deviceInfoData passata in input
     * @param data  La stringa di byte proveniente dalla macchina
     */

    private void setState(byte[] data) {
        // Byte 6 acts as two flags, bit 0 for on and bit 1 for timer active, so 3 sets both;
        // values outside 0 to 3, including negative bytes, leave both flags unchanged.
        int mode = data[6];
        switch (mode) {
            case 0:
                deviceInfoData.setOn(false);
                deviceInfoData.setDeviceTimerActive(false);
                break;
            case 1:
                deviceInfoData.setOn(true);
                deviceInfoData.setDeviceTimerActive(false);
                break;
            case 2:
                deviceInfoData.setOn(false);
                deviceInfoData.setDeviceTimerActive(true);
                break;
            case 3:
                deviceInfoData.setOn(true);
                deviceInfoData.setDeviceTimerActive(true);
                break;
            default:
                break;
        }

        // The remaining times are updated even when the mode was not recognised.
        deviceInfoData.setRemainingDelayTime(ByteUtils.getIntValue(data[7]));
        deviceInfoData.setRemainingTurnOnTime(ByteUtils.getIntValue(data[8]));


    }

    @Override
    protected byte[] getCommand() {
        return WriteCharacteristicCommand.createCommandFrame((byte) 03);
    }

    @Override
    public String notifyResponse(byte[] data) {
        // A length above 8 guarantees that indexes 6 to 8 read by setState exist.
        if (data.length > 8 && data[WriteCharacteristicCommand.ACK_FIELD] == WriteCharacteristicCommand.GET_STATE_CMD) {
            setState(data);
            return STATE_SUCCESSIFUL;
        } else {
            return STATE_ERROR;
        }
    }
}
