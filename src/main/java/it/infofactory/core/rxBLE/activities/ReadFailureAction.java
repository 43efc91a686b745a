package it.infofactory.core.rxBLE.activities;

import rx.functions.Action1;

/**
 * Forwards each Throwable emission to mthref_6 on the held BleConnectionManager; other input types
 * fail the cast.
 */
final class ReadFailureAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_6((Throwable) input);
    }

    public ReadFailureAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
