/*
 * Holds a scanned device's name, address, connection flag, serial number, hidden flag and
 * timestamp as a plain mutable bean with getters and setters.
 */
package it.infofactory.core.ble;

import java.util.Date;

public class DeviceInfo {
	private String address;
	private boolean isConnected;
	private String name;
	/**
	 * Stays -1 until setSerialNumber is called.
	 */
	private long serialNumber = -1;
	private boolean hidden;
	private Date timestamp;

	public DeviceInfo() {
	}

	public DeviceInfo(String name, String address) {
		this.address = address;
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Leaves out the serial number, hidden flag and timestamp.
	 */
	@Override
	public String toString() {
		return "name=[" + name + "] address=[" + address + "] isConnected=["
				+ isConnected + "]";
	}

}
