/*
 * Builds a screen-scoped injector that fills a PostalCodeAdapter from NetComponent's Retrofit and
 * the postal-code and street views held by its two modules.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.adapters.PostalCodeAdapter;
import be.garmevik.toolkit.model.module.PostalCodeModule;
import be.garmevik.toolkit.model.module.StreetDetailsModule;
import be.garmevik.toolkit.util.CustomScope;

import dagger.Component;

@CustomScope
@Component(dependencies = NetComponent.class, modules = {PostalCodeModule.class, StreetDetailsModule.class})
public interface ListComponent {
    // Only the adapter's injectable members are filled; the caller creates the adapter itself.
    void inject(PostalCodeAdapter postalCodeAdapter);
}
