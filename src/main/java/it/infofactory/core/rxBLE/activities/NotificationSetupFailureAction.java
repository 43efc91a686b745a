package it.infofactory.core.rxBLE.activities;

import rx.functions.Action1;

/**
 * Forwards each Throwable emission to mthref_5 on the held BleConnectionManager; the constructor
 * argument must be that manager.
 */
final class NotificationSetupFailureAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_5((Throwable) input);
    }

    public NotificationSetupFailureAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
