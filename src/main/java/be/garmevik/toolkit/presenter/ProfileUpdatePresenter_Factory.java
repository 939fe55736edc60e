/*
 * Builds a ProfileUpdatePresenter for Dagger from a Retrofit provider and a view provider. Each
 * get() asks both providers again and returns a new presenter. create() is a static shorthand for
 * the constructor.
 */
package be.garmevik.toolkit.presenter;

import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ProfileUpdatePresenter_Factory implements Factory<ProfileUpdatePresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<ProfileUpdateContract.View> mViewProvider;

  public ProfileUpdatePresenter_Factory(
      Provider<Retrofit> retrofitProvider, Provider<ProfileUpdateContract.View> mViewProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
  }

  @Override
  public ProfileUpdatePresenter get() {
    return new ProfileUpdatePresenter(retrofitProvider.get(), mViewProvider.get());
  }

  public static Factory<ProfileUpdatePresenter> create(
      Provider<Retrofit> retrofitProvider, Provider<ProfileUpdateContract.View> mViewProvider) {
    return new ProfileUpdatePresenter_Factory(retrofitProvider, mViewProvider);
  }
}
