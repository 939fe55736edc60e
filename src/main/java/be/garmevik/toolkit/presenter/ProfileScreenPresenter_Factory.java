/*
 * Builds a ProfileScreenPresenter for Dagger from a Retrofit provider and a view provider. Each
 * get() pulls fresh values from both providers and constructs a new presenter. The static create()
 * wraps the constructor.
 */
package be.garmevik.toolkit.presenter;

import be.garmevik.toolkit.views.contracts.ProfileScreenContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ProfileScreenPresenter_Factory implements Factory<ProfileScreenPresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<ProfileScreenContract.View> mViewProvider;

  public ProfileScreenPresenter_Factory(
      Provider<Retrofit> retrofitProvider, Provider<ProfileScreenContract.View> mViewProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
  }

  @Override
  public ProfileScreenPresenter get() {
    return new ProfileScreenPresenter(retrofitProvider.get(), mViewProvider.get());
  }

  public static Factory<ProfileScreenPresenter> create(
      Provider<Retrofit> retrofitProvider, Provider<ProfileScreenContract.View> mViewProvider) {
    return new ProfileScreenPresenter_Factory(retrofitProvider, mViewProvider);
  }
}
