package it.infofactory.core.rxBLE.activities;

import rx.functions.Action1;

/**
 * Forwards each byte[] emission to mthref_4 on the held BleConnectionManager; other input types
 * fail the cast.
 */
final class NotificationReceivedAction implements Action1 {
    private final Object manager;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_4((byte[]) input);
    }

    public NotificationReceivedAction(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
