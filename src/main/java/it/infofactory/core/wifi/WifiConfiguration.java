/*
 * Lazily created shared settings holding a multicast group address, UDP port and buffer size; the
 * service uses the port for devices first seen through incoming messages.
 */
package it.infofactory.core.wifi;

public class WifiConfiguration {
	/**
	 * broadcast address
	 */
	public String broadcastIp = "239.0.0.1";
	/**
	 * port
	 */
	public int port = 6666;
	/**
	 * buffer size
	 */
	public int bufferSize = 4096;

	private static WifiConfiguration s_instance = null;

	private WifiConfiguration() {
	}

	public static WifiConfiguration getInstance() {
		if (s_instance == null) {
			s_instance = new WifiConfiguration();
		}
		return s_instance;
	}
}
