/*
 * Tracks addresses awaiting discovery: the service adds hidden devices, reports acknowledged
 * commands, and asks whether discovery has completed.
 */
package it.infofactory.core.wifi;

public interface IReadState {
	
	public void addToDiscover(String pAddress, byte pCommandId);
	
	public void remove(String pAddress);
	
	public void notifyAck(String pAddress,byte pCommandId);
	
	public boolean isDiscovered(String pAddress);
	
	public void removeAll();

}
