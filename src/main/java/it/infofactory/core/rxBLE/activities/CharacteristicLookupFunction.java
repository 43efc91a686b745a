package it.infofactory.core.rxBLE.activities;

import com.polidea.rxandroidble.RxBleDeviceServices;

import java.util.UUID;

import rx.functions.Func1;

/**
 * Binds one UUID at construction, then passes it with every RxBleDeviceServices emission to the
 * manager's static lambda$2, returning its result.
 */
final class CharacteristicLookupFunction implements Func1 {
    private final Object uuid;

    private final Object execute(Object input) {
        return BleConnectionManager._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$2((UUID) uuid, (RxBleDeviceServices) input);
    }

    public CharacteristicLookupFunction(Object uuid) {
        this.uuid = uuid;
    }

    @Override
    public final Object call(Object input) {
        return execute(input);
    }
}
