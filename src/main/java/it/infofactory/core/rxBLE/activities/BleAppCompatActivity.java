/*
 * An activity base class that forwards every call of the BLE action interface to one delegate
 * registered at runtime. Each method checks that delegate and, if it is set, calls the same method
 * with the same arguments. If it is not set, the method logs a warning and does nothing else. The
 * two queries fall back to null for getDevice and false for isConnected. A delegate must be
 * registered before calls take effect; anything called earlier is dropped, not queued.
 */
package it.infofactory.core.rxBLE.activities;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.polidea.rxandroidble.RxBleDevice;

import it.infofactory.core.ICommand;

import java.util.UUID;

/**
 * Serves callers both as the source of commands (connect, write, enqueue) and as the receiver of
 * result callbacks, and routes both kinds to the same delegate.
 */
public class BleAppCompatActivity extends AppCompatActivity
        implements IBLEActivityActions {

    private static final String TAG = "BleAppCompatActivity";

    /**
     * Null until registration, and read again on each call, so swapping the delegate takes effect
     * on the next call.
     */
    private IBLEActivityActions bleActivityActions = null;

    /**
     * Replaces any earlier delegate without notice, and passing null brings back the
     * log-and-ignore behaviour. Registering this activity as its own delegate would make each call
     * forward to itself without end.
     */
    public void registerActivityActions(IBLEActivityActions actions) {
        bleActivityActions = actions;
    }

    /**
     * Both connect overloads pass their arguments on unchanged, with no check of the UUID or MAC
     * here.
     */
    @Override
    public void connect(UUID uuid) {
        if(bleActivityActions != null) {
            bleActivityActions.connect(uuid);
        } else {
            Log.w(TAG, "connect: NULL bleActivityActions");
        }
    }

    @Override
    public void connect(String mac, UUID uuid) {
        if(bleActivityActions != null) {
            bleActivityActions.connect(mac, uuid);
        } else {
            Log.w(TAG, "connect: NULL bleActivityActions");
        }
    }

    @Override
    public void disconnect() {
        if(bleActivityActions != null) {
            bleActivityActions.disconnect();
        } else {
            Log.w(TAG, "disconnect: NULL bleActivityActions");
        }
    }

    @Override
    public void onConnectionStart() {
        if(bleActivityActions != null) {
            bleActivityActions.onConnectionStart();
        } else {
            Log.w(TAG, "onConnectionStart: NULL bleActivityActions");
        }
    }

    @Override
    public void onConnectionFinished() {
        if(bleActivityActions != null) {
            bleActivityActions.onConnectionFinished();
        } else {
            Log.w(TAG, "connect: NULL onConnectionFinished");
        }
    }

    /**
     * Callers must handle null, which is returned whenever no delegate is set.
     */
    @Override
    public RxBleDevice getDevice() {
        if(bleActivityActions != null) {
            return bleActivityActions.getDevice();
        } else {
            Log.w(TAG, "getDevice: NULL bleActivityActions");
            return null;
        }
    }

    /**
     * Without a delegate the command is discarded, not held for a later registration.
     */
    @Override
    public void enqueue(ICommand command) {
        if(bleActivityActions != null) {
            bleActivityActions.enqueue(command);
        } else {
            Log.w(TAG, "enqueue: NULL bleActivityActions");
        }
    }

    /**
     * Returning false without a delegate means an unregistered activity always reports itself as
     * disconnected.
     */
    @Override
    public boolean isConnected() {
        if(bleActivityActions != null) {
            return bleActivityActions.isConnected();
        } else {
            Log.w(TAG, "isConnected: NULL bleActivityActions");
            return false;
        }
    }

    /**
     * The same array reference reaches the delegate, so later changes to it by either side are
     * visible to the other.
     */
    @Override
    public void writeCharacteristic(UUID uuid, byte[] command) {
        if(bleActivityActions != null) {
            bleActivityActions.writeCharacteristic(uuid, command);
        } else {
            Log.w(TAG, "connect: NULL writeCharacteristic");
        }
    }

    @Override
    public void readCharacteristic(UUID uuid) {
        if(bleActivityActions != null) {
            bleActivityActions.readCharacteristic(uuid);
        } else {
            Log.w(TAG, "connect: NULL readCharacteristic");
        }
    }

    @Override
    public void setupIndication(UUID uuid) {
        if(bleActivityActions != null) {
            bleActivityActions.setupIndication(uuid);
        } else {
            Log.w(TAG, "connect: NULL setupIndication");
        }
    }

    /**
     * Result callbacks follow the same pattern: with no delegate, the payload or error is lost and
     * only a fixed warning is logged.
     */
    @Override
    public void onReadSuccess(UUID uuid, byte[] payload) {
        if(bleActivityActions != null) {
            bleActivityActions.onReadSuccess(uuid, payload);
        } else {
            Log.w(TAG, "connect: NULL onReadSuccess");
        }
    }

    /**
     * The throwable itself is not logged when no delegate is set, so the failure detail is lost in
     * that case.
     */
    @Override
    public void onReadFailure(Throwable throwable) {
        if(bleActivityActions != null) {
            bleActivityActions.onReadFailure(throwable);
        } else {
            Log.w(TAG, "connect: NULL onReadFailure");
        }
    }

    @Override
    public void onWriteSuccess(byte[] payload) {
        if(bleActivityActions != null) {
            bleActivityActions.onWriteSuccess(payload);
        } else {
            Log.w(TAG, "connect: NULL onWriteSuccess");
        }
    }

    @Override
    public void onWriteFailure(Throwable throwable) {
        if(bleActivityActions != null) {
            bleActivityActions.onWriteFailure(throwable);
        } else {
            Log.w(TAG, "connect: NULL onWriteFailure");
        }
    }

    @Override
    public void notificationHasBeenSetUp() {
        if(bleActivityActions != null) {
            bleActivityActions.notificationHasBeenSetUp();
        } else {
            Log.w(TAG, "connect: NULL notificationHasBeenSetUp");
        }
    }

    @Override
    public void onNotificationSetupFailure(Throwable throwable) {
        if(bleActivityActions != null) {
            bleActivityActions.onNotificationSetupFailure(throwable);
        } else {
            Log.w(TAG, "connect: NULL onNotificationSetupFailure");
        }
    }

    @Override
    public void onNotificationReceived(byte[] data) {
        if(bleActivityActions != null) {
            bleActivityActions.onNotificationReceived(data);
        } else {
            Log.w(TAG, "connect: NULL onNotificationReceived");
        }
    }

    /**
     * Connection failures are forwarded like the other callbacks, with no retry or state change in
     * this class.
     */
    @Override
    public void onConnectionFailure(Throwable throwable) {
        if(bleActivityActions != null) {
            bleActivityActions.onConnectionFailure(throwable);
        } else {
            Log.w(TAG, "connect: NULL onConnectionFailure");
        }
    }
}
