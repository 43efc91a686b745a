/*
 * Plain checked exception for message format errors, with an optional detail message.
 */
package it.infofactory.arblu.ecodry.rxBLE;

public class InvalidMessageFormat extends Exception {
    public InvalidMessageFormat() {
    }

    public InvalidMessageFormat(String detailMessage) {
        super(detailMessage);
    }

}
