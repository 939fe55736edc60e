/*
 * Builds a TokensPresenter for Dagger from three providers: one for Retrofit, one for the view and
 * one for the Context. Each get() pulls fresh values from all three providers and constructs a new
 * presenter. The static create() wraps the constructor and takes the providers in the same order.
 */
package be.garmevik.toolkit.presenter;

import android.content.Context;

import be.garmevik.toolkit.views.contracts.TokensContract;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class TokensPresenter_Factory implements Factory<TokensPresenter> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<TokensContract.View> mViewProvider;

  private final Provider<Context> contextProvider;

  public TokensPresenter_Factory(
      Provider<Retrofit> retrofitProvider,
      Provider<TokensContract.View> mViewProvider,
      Provider<Context> contextProvider) {
    this.retrofitProvider = retrofitProvider;
    this.mViewProvider = mViewProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public TokensPresenter get() {
    // The providers are queried in constructor argument order, once per get().
    return new TokensPresenter(
        retrofitProvider.get(), mViewProvider.get(), contextProvider.get());
  }

  public static Factory<TokensPresenter> create(
      Provider<Retrofit> retrofitProvider,
      Provider<TokensContract.View> mViewProvider,
      Provider<Context> contextProvider) {
    return new TokensPresenter_Factory(retrofitProvider, mViewProvider, contextProvider);
  }
}
