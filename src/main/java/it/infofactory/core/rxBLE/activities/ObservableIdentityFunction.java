package it.infofactory.core.rxBLE.activities;

import rx.Observable;
import rx.functions.Func1;

/**
 * Func1 that casts its input to Observable and hands it to the manager's static lambda$10,
 * returning that result.
 */
final class ObservableIdentityFunction implements Func1 {
    private final Object execute(Object input) {
        return BleConnectionManager._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$10((Observable) input);
    }

    public ObservableIdentityFunction() {
    }

    @Override
    public final Object call(Object input) {
        return execute(input);
    }
}
