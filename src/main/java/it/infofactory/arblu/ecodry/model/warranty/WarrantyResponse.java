/*
 * Outcome of an activation request as built by send: HTTP status, registration and expiry dates,
 * backend outcome code and a server message. WarrantyManager also builds one from the dates
 * returned by a serial check.
 */
package it.infofactory.arblu.ecodry.model.warranty;

import java.util.Date;

/**
 * Risposta a seguito di una richiesta di garanzia
 */
public class WarrantyResponse {
    /**
     * Stays 0 when the request failed before a usable response arrived, or when the 200 body was
     * empty.
     */
    private int httpResponseCode=0;
    private Date expiry=null;
    private Date dateRegistered=null;
    /**
     * Stays NO_RESPONSE on connection or URL errors, and when the server JSON omits the code.
     */
    private BackendResponseCode backendResponseCode=BackendResponseCode.NO_RESPONSE;
    private String serverMessage=null;

    public BackendResponseCode getBackendResponseCode() {
        return backendResponseCode;
    }

    public Date getDateRegistered() {
        return dateRegistered;
    }

    public Date getExpiry() {
        return expiry;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public void setBackendResponseCode(BackendResponseCode backendResponseCode) {
        this.backendResponseCode = backendResponseCode;
    }

    public void setDateRegistered(Date dateRegistered) {
        this.dateRegistered = dateRegistered;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }
}
