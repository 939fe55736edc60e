package be.garmevik.toolkit.model.module;

import android.app.Application;

import dagger.Module;

/**
 * The application module of NetComponent. No binding of the component needs the application
 * (NetModule is handed its own), so the component does not use this module's instance.
 */
@Module
public class AppModule {
    Application mApplication;

    public AppModule(Application application) {
        mApplication = application;
    }
}
