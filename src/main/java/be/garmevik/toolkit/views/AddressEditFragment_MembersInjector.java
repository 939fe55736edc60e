/*
 * Fills the three presenter fields of an AddressEditFragment from Dagger providers. create wraps
 * the providers in an injector that keeps them for its whole life. Each injectMembers call asks
 * every provider for an instance and assigns it, so whether two fragments share a presenter
 * depends on how each provider is scoped. The static inject methods set a single field from a
 * provider passed in, without needing an injector instance.
 */
package be.garmevik.toolkit.views;

import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;
import be.garmevik.toolkit.presenter.TokensPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddressEditFragment_MembersInjector implements MembersInjector<AddressEditFragment> {
  private final Provider<TokensPresenter> tokensPresenterProvider;

  private final Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider;

  private final Provider<CountriesListPresenter> countriesListPresenterProvider;

  public AddressEditFragment_MembersInjector(Provider<TokensPresenter> tokensPresenterProvider,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider,
      Provider<CountriesListPresenter> countriesListPresenterProvider) {
    this.tokensPresenterProvider = tokensPresenterProvider;
    this.profileUpdatePresenterProvider = profileUpdatePresenterProvider;
    this.countriesListPresenterProvider = countriesListPresenterProvider;
  }

  public static MembersInjector<AddressEditFragment> create(
      Provider<TokensPresenter> tokensPresenterProvider,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider,
      Provider<CountriesListPresenter> countriesListPresenterProvider) {
    return new AddressEditFragment_MembersInjector(
        tokensPresenterProvider, profileUpdatePresenterProvider, countriesListPresenterProvider);
  }

  @Override
  public void injectMembers(AddressEditFragment instance) {
    // The explicit check gives a clear message before any provider is queried, so a null fragment
    // never triggers presenter creation.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in the order tokens, profile update, countries; if a later provider
    // throws, the earlier fields stay set.
    instance.tokensPresenter = tokensPresenterProvider.get();
    instance.profileUpdatePresenter = profileUpdatePresenterProvider.get();
    instance.countriesListPresenter = countriesListPresenterProvider.get();
  }

  /**
   * Unlike injectMembers, the single-field injectors do not check for null, so a null instance
   * fails with a plain NullPointerException at the assignment.
   */
  public static void injectTokensPresenter(
      AddressEditFragment instance, Provider<TokensPresenter> tokensPresenterProvider) {
    instance.tokensPresenter = tokensPresenterProvider.get();
  }

  public static void injectProfileUpdatePresenter(
      AddressEditFragment instance,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider) {
    instance.profileUpdatePresenter = profileUpdatePresenterProvider.get();
  }

  public static void injectCountriesListPresenter(
      AddressEditFragment instance,
      Provider<CountriesListPresenter> countriesListPresenterProvider) {
    instance.countriesListPresenter = countriesListPresenterProvider.get();
  }
}
