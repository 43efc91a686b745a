/*
 * Checked exception for a negative acknowledgement. It can put the received NACK byte into its
 * message.
 */
package it.infofactory.arblu.ecodry.rxBLE;

public class NACKException extends Exception {
    public NACKException() {
    }

    public NACKException(String detailMessage) {
        super(detailMessage);
    }

    public NACKException(byte NACKValue) {
        super("NACK message value: " + NACKValue);
    }
}
