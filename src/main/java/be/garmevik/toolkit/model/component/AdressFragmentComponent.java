/*
 * Dagger component that fills AddressEditFragment's injected fields from the country list, profile
 * update, token and profile screen modules, taking its Retrofit from NetComponent.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.model.module.TokenModule;
import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.AddressEditFragment;

import dagger.Component;

/**
 * NetComponent must be passed to this component's builder, and objects bound with CustomScope live
 * as long as the built component.
 */
@CustomScope
@Component(dependencies = NetComponent.class, modules = {CountriesListModule.class, ProfileUpdateModule.class, TokenModule.class, ProfileScreenModule.class})
public interface AdressFragmentComponent {
    void inject(AddressEditFragment addressEditFragment);
}
