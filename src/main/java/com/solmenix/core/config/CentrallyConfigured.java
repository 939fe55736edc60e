/*
 * Keeps one shared settings object, starting from the defaults, and pushes it to every registered
 * subclass instance through configure. Each new instance registers itself and is configured once
 * from the current settings. updateSettings later merges incoming settings into the shared object
 * and configures every subscriber again.
 */
package com.solmenix.core.config;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class CentrallyConfigured {

    protected abstract void configure(AsyncSettings config);

    private static final String TAG = "CentrallyConfigured";
    private static AsyncSettings sSettings = new DefaultSettings();

    public CentrallyConfigured() {
        // DefaultSettings runs the callback at once, so configure is called inside this
        // constructor, before the subclass's own field initializers have run.
        this.register(this);
        sSettings.fetchSettings(new Runnable() {
            @Override
            public void run() {
                returnCentralConfigs(CentrallyConfigured.this);
            }
        });
    }

    private static List<CentrallyConfigured> sSubscribers = Collections.synchronizedList(new LinkedList<CentrallyConfigured>());

    private static void register(CentrallyConfigured subscriber){
        if(!sSubscribers.contains(subscriber)){
            sSubscribers.add(subscriber);
        }
    }

    private static void returnCentralConfigs(CentrallyConfigured subscriber){
        subscriber.configure(sSettings);
    }

    public static void updateSettings(final AsyncSettings settings){

        settings.fetchSettings(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Updating centrally configured settings:\n".concat(settings == null ? "null" : settings.toString()));
                sSettings.updateSettings(settings);
                List<CentrallyConfigured> subscribers;
                synchronized (sSubscribers) {
                    // The subscriber list is copied under its lock so the configure calls run
                    // without holding it.
                    subscribers = new LinkedList<CentrallyConfigured>(sSubscribers);
                }
                for(CentrallyConfigured subscriber : subscribers) {
                    subscriber.configure(sSettings);
                }
            }
        });
    }
}
