package it.infofactory.arblu.ecodry.model.warranty;

/**
 * Interfaccia per interagire con l'applicazione
 */
public interface IWarrantyRegistrationActions {
    public void serverConnectionStart();
    public void notRegistered();
    public void serverConnectionEnd();
}
