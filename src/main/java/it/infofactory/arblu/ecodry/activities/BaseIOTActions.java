/*
 * Declares the callbacks a listener gets for one Bluetooth device, identified by its address:
 * connect, disconnect, update, and a command's completion or error.
 */
package it.infofactory.arblu.ecodry.activities;

/**
 * BaseIOTActions.java
 * <p/>
 * <p>This is the actions base class</p>
 */
public interface BaseIOTActions {
    void didConnected(String address);
    void didDisconnected(String address);
    void didUpdated(String address);
    void onCommandCompleted(String address, Integer commandId);
    void onCommandError(String address, Integer  errorCode, String errorMessage,Integer commandId);
}
