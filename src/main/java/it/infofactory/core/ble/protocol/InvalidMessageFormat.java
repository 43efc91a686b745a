package it.infofactory.core.ble.protocol;

/**
 * Eccezione per una frame non correttamente formattata
 */
public class InvalidMessageFormat extends Exception {

    /**
     * Carries only a message, with no frame bytes, unlike InvalidChecksumMessage.
     */
    public InvalidMessageFormat() {
        super();
    }

    public InvalidMessageFormat(String detailMessage) {
        super(detailMessage);
    }
}
