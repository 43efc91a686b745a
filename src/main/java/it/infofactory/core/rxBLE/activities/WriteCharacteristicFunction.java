package it.infofactory.core.rxBLE.activities;

import com.polidea.rxandroidble.RxBleConnection;

import java.util.UUID;

import rx.functions.Func1;

/**
 * Captures a UUID and a byte array at construction; every RxBleConnection emission passes that
 * same array reference to static lambda$16, returning its result.
 */
final class WriteCharacteristicFunction implements Func1 {
    private final Object uuid;
    private final Object bytes;

    private final Object execute(Object input) {
        return BleConnectionManager._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$16((UUID) uuid, (byte[]) bytes, (RxBleConnection) input);
    }

    public WriteCharacteristicFunction(Object uuid, Object bytes) {
        this.uuid = uuid;
        this.bytes = bytes;
    }

    @Override
    public final Object call(Object input) {
        return execute(input);
    }
}
