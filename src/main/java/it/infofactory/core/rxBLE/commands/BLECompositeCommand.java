/*
 * Runs a sequence of sub-commands through one response handler: each acknowledged response
 * advances the index, giving CONTINUE until the index reaches the configured count and SUCCESS
 * then. An empty or non-ACK response gives FAILED and leaves the index unchanged. With a count of
 * 3, three valid responses give CONTINUE, CONTINUE, SUCCESS.
 */
package it.infofactory.core.rxBLE.commands;

import android.util.Log;

import it.infofactory.core.CommandExecutionStatus;

public abstract class BLECompositeCommand extends BLEBaseCommand {
    private static final String TAG = "BLECompositeCommand";
    /**
     * Index of the sub-command awaiting a response; starts at 0 and only increases.
     */
    private int mCurrCommandIndex = 0;
    private int mNumOfCommandsToExecute;

    public BLECompositeCommand(int numOfCommandsToExecute) {
        this.mNumOfCommandsToExecute = numOfCommandsToExecute;
    }

    @Override
    public int getCurrCommandIndex() {
        return this.mCurrCommandIndex;
    }

    @Override
    public int getNumOfCommandsToExecute() {
        return this.mNumOfCommandsToExecute;
    }

    @Override
    public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
        if (response.length == 0) {
            return CommandExecutionStatus.FAILED;
        }
        Log.d(TAG, "notifying to command " + this.mCurrCommandIndex);
        if (!isValidResponse(response)) {
            return CommandExecutionStatus.FAILED;
        }
        this.mCurrCommandIndex++;
        Log.d(TAG, "response is valid, continue to command " + this.mCurrCommandIndex);
        // With a count of 0 or 1, the first valid response already yields SUCCESS.
        if (this.mCurrCommandIndex < this.mNumOfCommandsToExecute) {
            return CommandExecutionStatus.CONTINUE;
        }
        return CommandExecutionStatus.SUCCESS;
    }

    protected void setNumOfCommandsToExecute(int value) {
        // The new total takes effect at the next comparison in notifyResponse.
        this.mNumOfCommandsToExecute = value;
    }
}
