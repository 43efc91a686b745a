package it.infofactory.core.rxBLE.activities;

import rx.functions.Action0;

/**
 * Action0 with no input; each call invokes lambda$3 on the BleConnectionManager passed to the
 * constructor.
 */
final class ConnectionStartAction implements Action0 {
    private final Object manager;

    private final void execute() {
        ((BleConnectionManager) manager)._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$3();
    }

    public ConnectionStartAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call() {
        execute();
    }
}
