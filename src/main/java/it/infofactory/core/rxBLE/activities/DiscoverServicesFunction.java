package it.infofactory.core.rxBLE.activities;

import com.polidea.rxandroidble.RxBleConnection;

import rx.functions.Func1;

/**
 * Func1 that casts each emission to RxBleConnection, passes it to BleConnectionManager.access$3300
 * and returns the result.
 */
final class DiscoverServicesFunction implements Func1 {
    private final Object execute(Object input) {
        return BleConnectionManager.access$3300((RxBleConnection) input);
    }

    public DiscoverServicesFunction() {
    }

    @Override
    public final Object call(Object input) {
        return execute(input);
    }
}
