package it.infofactory.core.ble;

public interface IBLENotificationReceiver {

	public void connected(String deviceAddress);

	public void disconnected();

	public void characteristicUpdated(String serviceUUID, byte[] newValue);

	/**
	 * Errors come either as raw reply bytes or as a text message.
	 */
	void onCommandCompleted(String b);
	void onCommandError(byte[] b);
	void onCommandError(String message);

	
	void finish();

}
