/*
 * Builds a PostalCodePresenter for Dagger from a Retrofit provider and a view provider. Each get()
 * asks both providers again and returns a new presenter. create() is a static shorthand for the
 * constructor.
 */
package be.garmevik.toolkit.presenter;

import be.garmevik.toolkit.views.contracts.PostalCodeContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class PostalCodePresenter_Factory implements Factory<PostalCodePresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<PostalCodeContract.View> mViewProvider;

  public PostalCodePresenter_Factory(
      Provider<Retrofit> retrofitProvider, Provider<PostalCodeContract.View> mViewProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
  }

  @Override
  public PostalCodePresenter get() {
    return new PostalCodePresenter(retrofitProvider.get(), mViewProvider.get());
  }

  public static Factory<PostalCodePresenter> create(
      Provider<Retrofit> retrofitProvider, Provider<PostalCodeContract.View> mViewProvider) {
    return new PostalCodePresenter_Factory(retrofitProvider, mViewProvider);
  }
}
