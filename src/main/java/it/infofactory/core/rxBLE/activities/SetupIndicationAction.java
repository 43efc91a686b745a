package it.infofactory.core.rxBLE.activities;

import rx.Observable;
import rx.functions.Action1;

/**
 * Passes each emitted Observable to lambda$8 on the held BleConnectionManager; this action does
 * not subscribe to it.
 */
final class SetupIndicationAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$8((Observable) input);
    }

    public SetupIndicationAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
