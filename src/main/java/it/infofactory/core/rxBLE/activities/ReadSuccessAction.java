package it.infofactory.core.rxBLE.activities;

import java.util.UUID;

import rx.functions.Action1;

/**
 * Pairs the bound UUID with each byte[] emission and hands both to lambda$14 on the held
 * BleConnectionManager.
 */
final class ReadSuccessAction implements Action1 {
    private final Object manager;
    private final Object uuid;

    private final void execute(Object input) {
        ((BleConnectionManager) manager)._lambda$_it_infofactory_core_rxBLE_activities_BleConnectionManager_lambda$14((UUID) uuid, (byte[]) input);
    }

    public ReadSuccessAction(Object manager, Object uuid) {
        this.manager = manager;
        this.uuid = uuid;
    }

    @Override
    public final void call(Object input) {
        execute(input);
    }
}
