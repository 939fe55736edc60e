/*
 * Builds a CountriesListPresenter for Dagger from two providers, one for Retrofit and one for the
 * view. Each get() asks both providers again and constructs a new presenter, so any sharing of
 * presenters depends on how those providers are scoped.
 */
package be.garmevik.toolkit.presenter;

import be.garmevik.toolkit.views.contracts.CountryListContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CountriesListPresenter_Factory implements Factory<CountriesListPresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<CountryListContract.View> mViewProvider;

  public CountriesListPresenter_Factory(
      Provider<Retrofit> retrofitProvider, Provider<CountryListContract.View> mViewProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
  }

  @Override
  public CountriesListPresenter get() {
    return new CountriesListPresenter(retrofitProvider.get(), mViewProvider.get());
  }

  public static Factory<CountriesListPresenter> create(
      Provider<Retrofit> retrofitProvider, Provider<CountryListContract.View> mViewProvider) {
    // A static shorthand for the constructor, with the same two providers.
    return new CountriesListPresenter_Factory(retrofitProvider, mViewProvider);
  }
}
