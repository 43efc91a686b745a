package it.infofactory.core.rxBLE.activities;

import com.polidea.rxandroidble.RxBleConnection;

import java.util.UUID;

import rx.functions.Func1;

/**
 * Binds one UUID at construction and passes it with every RxBleConnection emission to static
 * lambda$13; the UUID stays fixed per instance.
 */
final class ReadCharacteristicFunction implements Func1 {
    private final Object uuid;

    private final Object execute(Object input) {
        return BleConnectionManager._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$13((UUID) uuid, (RxBleConnection) input);
    }

    public ReadCharacteristicFunction(Object uuid) {
        this.uuid = uuid;
    }

    @Override
    public final Object call(Object input) {
        return execute(input);
    }
}
