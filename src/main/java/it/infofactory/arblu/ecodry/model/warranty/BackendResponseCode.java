/*
 * Outcome of a warranty activation, read from server JSON or set locally when an error occurs.
 */
package it.infofactory.arblu.ecodry.model.warranty;

/**
 * Response per backend
 */
public enum BackendResponseCode {
    REGISTERED,
    ALREADY_REGISTERED,
    SERVER_ERROR,
    INVALID_SERIAL_NUMBER,
    INVALID_REQUEST,
    NO_AGREE_FIELDS,
    NO_RESPONSE,
}
