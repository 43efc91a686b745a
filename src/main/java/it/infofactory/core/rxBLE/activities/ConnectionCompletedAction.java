package it.infofactory.core.rxBLE.activities;

import rx.functions.Action0;

/**
 * Action0 with no input; each call invokes mthref_2 on the BleConnectionManager passed to the
 * constructor.
 */
final class ConnectionCompletedAction implements Action0 {
    private final Object manager;

    private final void execute() {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_2();
    }

    public ConnectionCompletedAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call() {
        execute();
    }
}
