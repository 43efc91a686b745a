/*
 * Callbacks for an observer of a BLE device: connection changes, characteristic value updates,
 * command results and finishing.
 */
package it.infofactory.core.ble;

public interface IBLENotificationReceiver {

	public void connected(String deviceAddress);

	public void disconnected();

	public void characteristicUpdated(String characteristicUUID, byte[] newValue);

	void onCommandCompleted(String result);
	void onCommandError(byte[] response);
	void onCommandError(String message);

	
	void finish();

}
