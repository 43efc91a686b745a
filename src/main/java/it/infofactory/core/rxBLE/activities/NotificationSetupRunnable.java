package it.infofactory.core.rxBLE.activities;

/**
 * Runnable that calls mthref_3 on the held BleConnectionManager each time run executes.
 */
final class NotificationSetupRunnable implements Runnable {
    private final Object manager;

    private final void execute() {
        ((BleConnectionManager) manager)._it_infofactory_core_rxBLE_activities_BleConnectionManager_mthref_3();
    }

    public NotificationSetupRunnable(Object manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        execute();
    }
}
