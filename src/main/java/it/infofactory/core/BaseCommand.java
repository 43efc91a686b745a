package it.infofactory.core;

import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

public abstract class BaseCommand implements ICommand{

    /**
     * Create the command frame
     *
     * @param commandId command ID
     * @param payload   command payload
     * @param protoVersion protocol version
     * @return byte[] command
     */
    protected abstract byte[] createCommand(byte commandId, byte[] payload, int protoVersion);

    /**
     * Create an empty command with start and end byte
     *
     * @param commandId   command ID
     * @param commandPos  command position
     * @param commandSize command size
     * @return byte[] empty command
     */
    protected byte[] createEmptyCommand(byte commandId, int commandPos, int commandSize) {
        // The start and end bytes are written after the command ID, so a commandPos of 0 or
        // commandSize - 1 is overwritten. All other bytes stay zero for the subclass to fill.
        // commandSize must be at least 2.
        byte[] command = new byte[commandSize];
        command[commandPos] = commandId;
        command[0] = ProtocolConstants.START_BYTE;
        command[commandSize - 1] = ProtocolConstants.END_BYTE;
        return command;
    }

    /**
     * Notify the response: the command succeeded if the response carries an ACK
     *
     * @param response
     */

    @Override
    public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
        // A response too short to reach the ACK position counts as FAILED instead of throwing.
        if (response.length > BLEProtocolConstants.POS_ACK) {
            if (response[BLEProtocolConstants.POS_ACK] == ProtocolConstants.ACK) {
                return CommandExecutionStatus.SUCCESS;
            }
        }
        return CommandExecutionStatus.FAILED;
    }

    @Override
    public void resetResponse() {
    }
}
