package it.infofactory.core.rxBLE.activities;

import rx.functions.Action1;

/**
 * Forwards each Throwable to mthref_7 on the held BleConnectionManager; the constructor argument
 * must be one, or call throws ClassCastException.
 */
final class WriteFailureAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_7((Throwable) input);
    }

    public WriteFailureAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
