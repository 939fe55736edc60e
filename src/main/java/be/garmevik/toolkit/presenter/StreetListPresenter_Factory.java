/*
 * Builds a StreetListPresenter for Dagger from a Retrofit provider and a view provider. Each get()
 * asks both providers again and returns a new presenter. create() is a static shorthand for the
 * constructor.
 */
package be.garmevik.toolkit.presenter;

import be.garmevik.toolkit.views.contracts.StreetListContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class StreetListPresenter_Factory implements Factory<StreetListPresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<StreetListContract.View> mViewProvider;

  public StreetListPresenter_Factory(
      Provider<Retrofit> retrofitProvider, Provider<StreetListContract.View> mViewProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
  }

  @Override
  public StreetListPresenter get() {
    return new StreetListPresenter(retrofitProvider.get(), mViewProvider.get());
  }

  public static Factory<StreetListPresenter> create(
      Provider<Retrofit> retrofitProvider, Provider<StreetListContract.View> mViewProvider) {
    return new StreetListPresenter_Factory(retrofitProvider, mViewProvider);
  }
}
