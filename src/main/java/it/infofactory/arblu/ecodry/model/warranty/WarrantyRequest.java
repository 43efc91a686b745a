/*
 * Data of one warranty registration, sent as JSON by WarrantyNetworkManager.send. The serial check
 * returns data in the same shape, with the date fields carrying the registration and expiry dates.
 * Under the underscore naming policy each field maps to a snake_case JSON key, such as
 * serialNumber to serial_number.
 */
package it.infofactory.arblu.ecodry.model.warranty;

import java.util.Date;

/**
 * Dati relativi ad una richiesta di garanzia
 */
public class WarrantyRequest {
    /**
     * Primitive, so it defaults to 0. The token writes it in decimal.
     */
    private long serialNumber;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * city and country may stay null. The token uses an empty string for them.
     */
    private String city=null;
    private String country=null;
    private String retailer;
    private String retailerEmail;
    /**
     * Filled only when the object comes back from the backend check. WarrantyManager copies both
     * dates into a WarrantyResponse.
     */
    private Date dateRegistered=null;
    private Date expiry=null;
    /**
     * The three consents are Boolean so that null can mean the value is not available. A null is
     * left out of the JSON body but written as null in the token.
     */
    private Boolean dataProcessing=null;
    private Boolean remoteAccess=null;
    private Boolean marketingAuthorization=null;  // null =  valore non disponibile

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Boolean getDataProcessing() {
        return dataProcessing;
    }

    public Date getDateRegistered() {
        return dateRegistered;
    }

    public String getEmail() {
        return email;
    }

    public Date getExpiry() {
        return expiry;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Boolean getMarketingAuthorization() {
        return marketingAuthorization;
    }

    public Boolean getRemoteAccess() {
        return remoteAccess;
    }

    public String getRetailer() {
        return retailer;
    }

    public String getRetailerEmail() {
        return retailerEmail;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDataProcessing(Boolean dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    public void setDateRegistered(Date dateRegistered) {
        this.dateRegistered = dateRegistered;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMarketingAuthorization(Boolean marketingAuthorization) {
        this.marketingAuthorization = marketingAuthorization;
    }

    public void setRemoteAccess(Boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public void setRetailerEmail(String retailerEmail) {
        this.retailerEmail = retailerEmail;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }
}
