/*
 * Creates one RxBleClient when the process starts and hands it out through a static getter, so
 * every receiver shares it.
 */
package com.midador.bsks_abookn;

import android.app.Application;
import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * Holds the one RxBleClient of the process, which the scan receivers ask for.
 */
public class Xidsys_App extends Application {
    private RxBleClient rxBleClient;

    public static RxBleClient getRxBleClient(Context context) {
        // Works from any Context. If the manifest's application is not Xidsys_App, the cast
        // throws.
        Xidsys_App application = (Xidsys_App) context.getApplicationContext();
        return application.rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
    }
}
