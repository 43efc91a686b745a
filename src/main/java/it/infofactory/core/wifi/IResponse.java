/*
 * Parses one received frame into a DeviceInfo and tells the service which broadcasts to send:
 * model, history, ack or nack.
 */
package it.infofactory.core.wifi;

import it.infofactory.core.InvalidMessageException;
import it.infofactory.core.ble.DeviceInfo;

/**
 * message response
 */
public interface IResponse {
	public void parse(byte[] bytes, DeviceInfo infos) throws InvalidMessageException;
	public boolean updateModel();
	public boolean updateHistory();
	public boolean ack();
	public String nack();
	public byte getCommandId();
}
