/*
 * Android service that listens on a background thread for UDP multicast datagrams, using the
 * address, port and buffer size from WifiConfiguration. It passes each sender IP and payload to
 * the connection service given through setConnectionService. The volatile flag
 * shouldRestartSocketListen drives both listening loops: connect and onCreate set it and start a
 * thread, and stopListen clears it. Any exception ends the thread, and a retry is posted to run
 * 2000 ms later.
 */
package it.infofactory.core.wifi;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.infofactory.core.ByteArrayUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Date;

public abstract class AbstractUDPMessageReceiverService extends Service {

	static String UDP_BROADCAST = "UDPMessageReceiverSrv";

	Thread UDPBroadcastThread;
	private final IBinder mBinder = new UDPMessageReceiverBinder();

    /**
     * Read once when the service is built; a longer datagram is cut to this size by
     * DatagramPacket.
     */
    private int bufferSize = WifiConfiguration.getInstance().bufferSize;
    private AbstractWifiConnectionManagerService mConnectionService = null;
	
	private static WifiManager.WifiLock wifiLock;
	private static final long mCheckWiFiConnectionTimeout = 2000;

	/**
	 * Built without a looper argument, so it posts to the thread that constructed the service.
	 */
	Handler mCheckWiFiNotAvalableHandler = new Handler();

	Runnable mCheckWiFiNotAvailableRunnable = new Runnable() {		
		@Override
		public void run() {
			Log.d(UDP_BROADCAST, "Trying to restart UDP socket");
			startListenForUDPBroadcast();
		};
	};
	
	public class UDPMessageReceiverBinder extends Binder {
		public AbstractUDPMessageReceiverService getService() {
			return AbstractUDPMessageReceiverService.this;
		}
	}

	/**
	 * Written from service callbacks and read on the listener thread. It is checked only between
	 * datagrams, so a stop takes effect once the blocking receive returns.
	 */
	private volatile Boolean shouldRestartSocketListen = true;

	private void listenAndWaitAndThrowIntent(InetAddress broadcastIP, Integer port) throws Exception {
		MulticastSocket socket = new MulticastSocket(port);
		// Closed however the loop ends, so a retry after an error binds a fresh socket.
		try {
			socket.joinGroup(broadcastIP);
			String oldHost = "";
			long oldMillis = 0;
			while (shouldRestartSocketListen) {

				byte[] buffer = new byte[bufferSize];

				Log.d(UDP_BROADCAST, "Waiting for UDP broadcast...");

				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                socket.receive(packet);

				String senderIP = packet.getAddress().getHostAddress();
				// Copies only the received length, so unused buffer bytes are not passed on.
				byte[] message = ByteArrayUtils.copyArray(packet.getData(), packet.getLength());

				Log.d(UDP_BROADCAST, "Got UDP broadcast from " + senderIP
						+ ", messageLenght=" + packet.getLength() + " message=[" + ByteArrayUtils.printBytesinHexStr(message)
						+ "]");

                if (mConnectionService !=null)
                    mConnectionService.didReceivedMessage(senderIP, message);
                else
                    Log.e(UDP_BROADCAST, "Discarding message: NULL ConnectionService!");
			
				Date date = new Date();

				Log.d(UDP_BROADCAST, "" + oldHost + " " + senderIP + " " + (15 < date.getTime() - oldMillis));
                // Same sender as before and more than 15 ms since the last datagram means a 15 ms
                // sleep. For example, 20 ms after the last one it sleeps, and 10 ms after it does
                // not.
                if (oldHost.equalsIgnoreCase(senderIP) && 15 < date.getTime() - oldMillis) {
                	Log.d(UDP_BROADCAST, "waiting");
					Thread.sleep(15);
                } 
                // Uses the time taken before the sleep.
                oldMillis = date.getTime();
                Log.d(UDP_BROADCAST, "not waiting");

                oldHost = senderIP;
			}

			socket.leaveGroup(broadcastIP);
		} finally {
			socket.close();
		}
	}
	
	/**
	 * onCreate already sets the flag, so this only starts a thread after a disconnect.
	 */
	public void connect() {
		// We are already active...
		if (shouldRestartSocketListen == true) {
			Log.i(UDP_BROADCAST, "Socket already active");
			return;
		}
		Log.i(UDP_BROADCAST, "Starting socket");
		shouldRestartSocketListen = true;
		startListenForUDPBroadcast();
		Log.i(UDP_BROADCAST, "Socket started");
	}

	public void disconnect() {
		Log.i(UDP_BROADCAST, "Stopping Socket");
		stopListen();
		Log.i(UDP_BROADCAST, "Socket stopped");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i(UDP_BROADCAST, "Service created");
		shouldRestartSocketListen = true;
		startListenForUDPBroadcast();
		Log.i(UDP_BROADCAST, "Service started");
	}

	@Override
	public void onDestroy() {
		stopListen();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect();
		Log.i(UDP_BROADCAST, "Service started");
		// Lets the system recreate the service after killing it.
		return START_STICKY;
	}

	void startListenForUDPBroadcast() {
		// Each call makes a new thread and overwrites the field.
		UDPBroadcastThread = new Thread(new Runnable() {
			@Override
			public void run() {
                InetAddress broadcastIP = null;
				WifiManager.MulticastLock lock = null;
				try {
					broadcastIP = InetAddress.getByName(WifiConfiguration.getInstance().broadcastIp);
					Integer port = WifiConfiguration.getInstance().port;
					WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
					lock = wifi.createMulticastLock("lock");

					// Held while listening and released in finally, however the thread ends.
					lock.acquire();
                    while (shouldRestartSocketListen) {
                        listenAndWaitAndThrowIntent(broadcastIP, port);
                    }
                } catch (Exception e) {
					Log.e(UDP_BROADCAST, "no longer listening for UDP broadcasts cause of error " + e.getMessage(), e);

					Log.i(UDP_BROADCAST, "Waiting " + mCheckWiFiConnectionTimeout + " millis to restart socket");
					mCheckWiFiNotAvalableHandler.postDelayed(mCheckWiFiNotAvailableRunnable, mCheckWiFiConnectionTimeout);

                } finally {
					if (lock != null) {
						lock.release();
					}
				}
			}
		});
		UDPBroadcastThread.start();
	}


    /**
     * Only clears the flag; the socket is closed by the listener thread when its loop ends.
     */
    void stopListen() {
		shouldRestartSocketListen = false;
	}

	public void setConnectionService(AbstractWifiConnectionManagerService connectionService) {
		mConnectionService = connectionService;
	}

    public abstract AbstractWifiConnectionManagerService getConnectionManager();

}
