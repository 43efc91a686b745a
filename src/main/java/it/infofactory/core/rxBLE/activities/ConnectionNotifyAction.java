package it.infofactory.core.rxBLE.activities;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import rx.functions.Action1;

/**
 * Holds a manager and a UUID; each emitted BluetoothGattCharacteristic goes with that UUID to
 * lambda$4. Both constructor arguments must have matching runtime types.
 */
final class ConnectionNotifyAction implements Action1 {
    private final Object manager;
    private final Object uuid;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$4((UUID) uuid, (BluetoothGattCharacteristic) input);
    }

    public ConnectionNotifyAction(Object manager, Object uuid) {
        this.manager = manager;
        this.uuid = uuid;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
