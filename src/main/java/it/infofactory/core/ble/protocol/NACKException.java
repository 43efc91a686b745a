package it.infofactory.core.ble.protocol;

/**
 * Eccezione usata in caso di risposta NACK
 */
public class NACKException extends Exception {
    public NACKException() {
        super();
    }

    public NACKException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The value prints as a signed byte, so 0xFF shows as -1.
     */
    public NACKException(byte value){
        super("NACK message value: "+value);
    }
}
