/*
 * Wires the dependencies of an AddressEditFragment. A builder collects three modules and a
 * NetComponent, build() checks that each one was set, and the constructor links them into a chain
 * of providers. Retrofit comes from the NetComponent on every request, while each module's view
 * (and TokenModule's Context) is cached for the life of this component. Three presenter factories
 * pair Retrofit with those views, and inject() hands the fragment to a members injector that draws
 * on all three. Builder setters may be called in any order, but build() must come after the four
 * required ones.
 */
package be.garmevik.toolkit.model.component;

import android.content.Context;

import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.CountriesListModule_ProvidesCountriesListScreenFactory;
import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule_ProvidesMainScreenContractViewFactory;
import be.garmevik.toolkit.model.module.TokenModule;
import be.garmevik.toolkit.model.module.TokenModule_ProvidesActivityFactory;
import be.garmevik.toolkit.model.module.TokenModule_ProvidesMainScreenContractViewFactory;
import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.CountriesListPresenter_Factory;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter_Factory;
import be.garmevik.toolkit.presenter.TokensPresenter;
import be.garmevik.toolkit.presenter.TokensPresenter_Factory;
import be.garmevik.toolkit.views.AddressEditFragment;
import be.garmevik.toolkit.views.AddressEditFragment_MembersInjector;
import be.garmevik.toolkit.views.contracts.CountryListContract;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;
import be.garmevik.toolkit.views.contracts.TokensContract;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerAdressFragmentComponent implements AdressFragmentComponent {
  /**
   * Each provider field is assigned once in initialize() and never reassigned, so one component
   * instance serves the same cached views to every fragment it injects.
   */
  private Provider<Retrofit> retrofitProvider;

  private Provider<TokensContract.View> providesMainScreenContractViewProvider;

  private Provider<Context> providesActivityProvider;

  private Provider<TokensPresenter> tokensPresenterProvider;

  /**
   * Holds the view from ProfileUpdateModule, not TokenModule; the trailing 2 only separates it
   * from the field above, whose provider method has the same name.
   */
  private Provider<ProfileUpdateContract.View> providesMainScreenContractViewProvider2;

  private Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider;

  private Provider<CountryListContract.View> providesCountriesListScreenProvider;

  private Provider<CountriesListPresenter> countriesListPresenterProvider;

  private MembersInjector<AddressEditFragment> addressEditFragmentMembersInjector;

  private DaggerAdressFragmentComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each factory receives provider objects rather than values, so a provider must be assigned
   * before any line that passes it on, or that factory would capture null and fail on its first
   * get().
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // The NetComponent is read from the builder once, when this factory is built, but retrofit()
    // is called afresh on each get(); a null result becomes a NullPointerException with the
    // message below instead of reaching a presenter.
    this.retrofitProvider =
        new Factory<Retrofit>() {
          private final NetComponent netComponent = builder.netComponent;

          @Override
          public Retrofit get() {
            return Preconditions.checkNotNull(
                netComponent.retrofit(),
                "Cannot return null from a non-@Nullable component method");
          }
        };

    // ScopedProvider keeps the first value the module returns and gives back that same object
    // later, so the tokens view and the Context below are shared by every presenter this component
    // creates.
    this.providesMainScreenContractViewProvider =
        ScopedProvider.create(
            TokenModule_ProvidesMainScreenContractViewFactory.create(builder.tokenModule));

    this.providesActivityProvider =
        ScopedProvider.create(TokenModule_ProvidesActivityFactory.create(builder.tokenModule));

    // Not wrapped in ScopedProvider, so nothing here caches the presenter; each get() goes back to
    // the factory with the current Retrofit, the cached view and the cached Context.
    this.tokensPresenterProvider =
        TokensPresenter_Factory.create(
            retrofitProvider, providesMainScreenContractViewProvider, providesActivityProvider);

    this.providesMainScreenContractViewProvider2 =
        ScopedProvider.create(
            ProfileUpdateModule_ProvidesMainScreenContractViewFactory.create(
                builder.profileUpdateModule));

    this.profileUpdatePresenterProvider =
        ProfileUpdatePresenter_Factory.create(
            retrofitProvider, providesMainScreenContractViewProvider2);

    this.providesCountriesListScreenProvider =
        ScopedProvider.create(
            CountriesListModule_ProvidesCountriesListScreenFactory.create(
                builder.countriesListModule));

    this.countriesListPresenterProvider =
        CountriesListPresenter_Factory.create(
            retrofitProvider, providesCountriesListScreenProvider);

    this.addressEditFragmentMembersInjector =
        AddressEditFragment_MembersInjector.create(
            tokensPresenterProvider, profileUpdatePresenterProvider, countriesListPresenterProvider);
  }

  @Override
  public void inject(AddressEditFragment addressEditFragment) {
    addressEditFragmentMembersInjector.injectMembers(addressEditFragment);
  }

  public static final class Builder {
    private CountriesListModule countriesListModule;

    private ProfileUpdateModule profileUpdateModule;

    private TokenModule tokenModule;

    private NetComponent netComponent;

    private Builder() {}

    /**
     * Checks run in a fixed order (TokenModule, ProfileUpdateModule, CountriesListModule,
     * NetComponent), so only the first missing one is reported; with nothing set, the message
     * names TokenModule.
     */
    public AdressFragmentComponent build() {
      if (tokenModule == null) {
        throw new IllegalStateException(TokenModule.class.getCanonicalName() + " must be set");
      }
      if (profileUpdateModule == null) {
        throw new IllegalStateException(
            ProfileUpdateModule.class.getCanonicalName() + " must be set");
      }
      if (countriesListModule == null) {
        throw new IllegalStateException(
            CountriesListModule.class.getCanonicalName() + " must be set");
      }
      if (netComponent == null) {
        throw new IllegalStateException(NetComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerAdressFragmentComponent(this);
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder profileScreenModule(ProfileScreenModule profileScreenModule) {
      // Only rejects null; the argument is dropped, so this call neither stores anything nor
      // satisfies any check in build().
      Preconditions.checkNotNull(profileScreenModule);
      return this;
    }

    public Builder countriesListModule(CountriesListModule countriesListModule) {
      this.countriesListModule = Preconditions.checkNotNull(countriesListModule);
      return this;
    }

    public Builder profileUpdateModule(ProfileUpdateModule profileUpdateModule) {
      this.profileUpdateModule = Preconditions.checkNotNull(profileUpdateModule);
      return this;
    }

    public Builder tokenModule(TokenModule tokenModule) {
      this.tokenModule = Preconditions.checkNotNull(tokenModule);
      return this;
    }

    public Builder netComponent(NetComponent netComponent) {
      this.netComponent = Preconditions.checkNotNull(netComponent);
      return this;
    }
  }
}
