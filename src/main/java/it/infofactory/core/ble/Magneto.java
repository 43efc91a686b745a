/*
 * A BLEDevice bound to a device address, which is passed unchanged to the superclass.
 */
package it.infofactory.core.ble;

public class Magneto extends BLEDevice {

	public Magneto(String deviceAddress) {
		super(deviceAddress);
	}
	
	
public void SendCommand() {
	byte[] bb = {2,1,1,1,1,1,3};
}






}
