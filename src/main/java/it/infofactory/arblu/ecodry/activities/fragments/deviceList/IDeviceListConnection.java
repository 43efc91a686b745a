/*
 * Callbacks the device list adapter and rename sheet use to ask the hosting screen to connect,
 * disconnect, rename, navigate, expand rows or refresh.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceList;

public interface IDeviceListConnection {
    boolean isDeviceConnected(String address);

    void rename(String adress, String name);

    void gotoTimerSettings();

    void gotoToDeviceControl();

    void expand(int pos);

    void collapse(int pos);

    void disconnect();

    void connect(String address, String name);

    void updateList();
}
