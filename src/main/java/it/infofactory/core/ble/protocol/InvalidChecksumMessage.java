/*
 * Exception for a frame whose checksum does not match, which can carry a copy of the received
 * bytes.
 */
package it.infofactory.core.ble.protocol;

/**
 * Eccezione usata quando il checksum di un messaggio non è valido
 */
public class InvalidChecksumMessage extends Exception {

    /**
     * Starts empty, so the constructors without a buffer leave getResponse returning a zero-length
     * array.
     */
    byte [] response = new byte[0];


    public InvalidChecksumMessage() {
        super();
    }

    public InvalidChecksumMessage(String detailMessage) {
        super(detailMessage);
    }

    public InvalidChecksumMessage(short expected, short actual) {
        super("invalid checksum found: was " + actual + " instead of " + expected);
    }

    public InvalidChecksumMessage(short expected, short actual, byte buffer[], int length){
        super("invalid checksum found: was " + actual + " instead of " + expected);
        // Copies only the first length bytes; a buffer shorter than length throws
        // ArrayIndexOutOfBoundsException.
        response = new byte[length];
        for (int k=0; k<length; k++) {
            response[k] = buffer[k];
        }
    }

    public byte [] getResponse(){
        return response;
    }
}
