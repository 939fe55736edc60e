/*
 * Fills the three presenter fields of a ProfileDetailsFragment from Dagger providers through the
 * MembersInjector interface. injectMembers rejects a null fragment with a NullPointerException. It
 * then calls get on each provider in a fixed order, profile, then countries list, then profile
 * update, and assigns the results straight to the fragment's fields. The static inject methods set
 * a single field from a given provider, and create builds the same injector as the constructor.
 * Because the fields are written directly, they cannot be private in ProfileDetailsFragment.
 */
package be.garmevik.toolkit;

import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.ProfileScreenPresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileDetailsFragment_MembersInjector implements MembersInjector<ProfileDetailsFragment> {
  private final Provider<ProfileScreenPresenter> profilePresenterProvider;

  private final Provider<CountriesListPresenter> countriesListPresenterProvider;

  private final Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider;

  public ProfileDetailsFragment_MembersInjector(
      Provider<ProfileScreenPresenter> profilePresenterProvider,
      Provider<CountriesListPresenter> countriesListPresenterProvider,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider) {
    this.profilePresenterProvider = profilePresenterProvider;
    this.countriesListPresenterProvider = countriesListPresenterProvider;
    this.profileUpdatePresenterProvider = profileUpdatePresenterProvider;
  }

  public static MembersInjector<ProfileDetailsFragment> create(
      Provider<ProfileScreenPresenter> profilePresenterProvider,
      Provider<CountriesListPresenter> countriesListPresenterProvider,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider) {
    return new ProfileDetailsFragment_MembersInjector(profilePresenterProvider, countriesListPresenterProvider, profileUpdatePresenterProvider);
  }

  @Override
  public void injectMembers(ProfileDetailsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks every provider again, so whether the fragment gets shared or new presenters
    // depends on how the providers are scoped.
    instance.profilePresenter = profilePresenterProvider.get();
    instance.countriesListPresenter = countriesListPresenterProvider.get();
    instance.profileUpdatePresenter = profileUpdatePresenterProvider.get();
  }

  /**
   * Needs no injector instance; it is used to set this one field with whatever provider the caller
   * passes in.
   */
  public static void injectProfilePresenter(ProfileDetailsFragment instance,
      Provider<ProfileScreenPresenter> profilePresenterProvider) {
    instance.profilePresenter = profilePresenterProvider.get();
  }

  public static void injectCountriesListPresenter(ProfileDetailsFragment instance,
      Provider<CountriesListPresenter> countriesListPresenterProvider) {
    instance.countriesListPresenter = countriesListPresenterProvider.get();
  }

  public static void injectProfileUpdatePresenter(ProfileDetailsFragment instance,
      Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider) {
    instance.profileUpdatePresenter = profileUpdatePresenterProvider.get();
  }
}
