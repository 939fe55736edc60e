/*
 * Screen-scoped injector for ProfileDetailsFragment that combines NetComponent's Retrofit with the
 * views and Context supplied by its four modules.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.ProfileDetailsFragment;
import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.model.module.TokenModule;
import be.garmevik.toolkit.util.CustomScope;

import dagger.Component;

@CustomScope
@Component(dependencies = NetComponent.class, modules = {ProfileScreenModule.class, CountriesListModule.class, ProfileUpdateModule.class, TokenModule.class})
public interface ProfileFragmentComponent {
    void inject(ProfileDetailsFragment profileDetailsFragment);
}
