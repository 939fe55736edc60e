/*
 * Holds the country-list view passed to the constructor and provides it to whichever @CustomScope
 * component installs this module.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.CountryListContract;

import dagger.Module;
import dagger.Provides;

@Module
public class CountriesListModule {
    private final CountryListContract.View mView;

    public CountriesListModule(CountryListContract.View mView) {
        this.mView = mView;
    }

    /**
     * The same constructor view comes back for every injection within one component.
     */
    @Provides
    @CustomScope
    CountryListContract.View providesCountriesListScreen() {
        return mView;
    }
}
