package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.CountryListContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Hands out whatever the module's providesCountriesListScreen returns on each get; a null result
 * throws here instead of reaching the injected field.
 */
public final class CountriesListModule_ProvidesCountriesListScreenFactory
        implements Factory<CountryListContract.View> {
  private final CountriesListModule module;

  public CountriesListModule_ProvidesCountriesListScreenFactory(CountriesListModule module) {
    this.module = module;
  }

  @Override
  public CountryListContract.View get() {
    return Preconditions.checkNotNull(
        module.providesCountriesListScreen(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CountryListContract.View> create(CountriesListModule module) {
    return new CountriesListModule_ProvidesCountriesListScreenFactory(module);
  }
}
