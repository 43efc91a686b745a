package it.infofactory.core.rxBLE.activities;

import rx.functions.Action1;

/**
 * Forwards each byte[] emission to lambda$17 on the BleConnectionManager given to the constructor;
 * other input types fail the cast.
 */
final class WriteSuccessAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$17((byte[]) input);
    }

    public WriteSuccessAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
