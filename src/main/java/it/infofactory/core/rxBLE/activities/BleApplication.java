package it.infofactory.core.rxBLE.activities;

import android.app.Application;
import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

/**
 * Application that creates the app's one {@link RxBleClient} and hands it out.
 */
public class BleApplication extends Application {

    private RxBleClient rxBleClient;

    public static RxBleClient getRxBleClient(Context context) {
        BleApplication application = (BleApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
    }
}
