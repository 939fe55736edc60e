/*
 * Application-wide singleton injector that builds the network stack from AppModule and NetModule
 * and exposes its Retrofit to dependent screen components.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.module.AppModule;
import be.garmevik.toolkit.model.module.NetModule;

import javax.inject.Singleton;

import dagger.Component;
import retrofit2.Retrofit;

@Singleton
@Component(modules = {AppModule.class, NetModule.class})
public interface NetComponent {
    Retrofit retrofit();
}
