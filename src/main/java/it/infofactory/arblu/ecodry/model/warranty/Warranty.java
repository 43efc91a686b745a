/*
 * Pairs a device address, which is the key in WarrantyManager, with the request sent and the
 * response received for its warranty. When a serial check fails, the stored entry has only the
 * address set, and both request and response are null.
 */
package it.infofactory.arblu.ecodry.model.warranty;

/**
 * Informazioni sulla garanzia di un dispositivo
 */
public class Warranty {
    private String address;
    private WarrantyRequest request;
    private WarrantyResponse response;

    public String getAddress() {
        return address;
    }

    public WarrantyRequest getRequest() {
        return request;
    }

    public WarrantyResponse getResponse() {
        return response;
    }

    public void setAddress(String address) {
        this.address=address;
    }

    public void setRequest(WarrantyRequest request) {
        this.request = request;
    }

    public void setResponse(WarrantyResponse response) {
        this.response = response;
    }
}
