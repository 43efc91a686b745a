/*
 * Checked exception for a checksum mismatch. It can carry the expected and found checksums in its
 * message and a copy of the received bytes.
 */
package it.infofactory.arblu.ecodry.rxBLE;

public class InvalidChecksumMessage extends Exception {
    /**
     * Starts empty, so getResponse returns an empty array rather than null when a constructor does
     * not copy a message.
     */
    byte[] response = new byte[0];

    public InvalidChecksumMessage() {
    }

    public InvalidChecksumMessage(String detailMessage) {
        super(detailMessage);
    }

    public InvalidChecksumMessage(short correctChecksum, short foundChecksum) {
        super("invalid checksum found: was " + foundChecksum + " instead of " + correctChecksum);
    }

    public InvalidChecksumMessage(short correctChecksum, short foundChecksum, byte[] message, int messageLen) {
        super("invalid checksum found: was " + foundChecksum + " instead of " + correctChecksum);
        // Copies only the first messageLen bytes. A messageLen larger than message.length throws
        // ArrayIndexOutOfBoundsException during the copy.
        response = new byte[messageLen];
        for (int i = 0; i < messageLen; i++)
            response[i] = message[i];
    }

    public byte[] getResponse() {
        return response;
    }
}
