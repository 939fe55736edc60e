/*
 * Wires a ProfileDetailsFragment. The builder collects ProfileScreenModule, CountriesListModule,
 * ProfileUpdateModule and a NetComponent, build() insists on all four, and the constructor links
 * them into providers. Retrofit is fetched from the NetComponent on each request, each module's
 * view is cached for the life of the component, and three presenter factories pair Retrofit with
 * one view each. inject() passes the fragment to a members injector fed by those three presenter
 * providers, and a TokenModule handed to the builder plays no part in any of this.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.ProfileDetailsFragment;
import be.garmevik.toolkit.ProfileDetailsFragment_MembersInjector;
import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.CountriesListModule_ProvidesCountriesListScreenFactory;
import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.model.module.ProfileScreenModule_ProvidesMainScreenContractViewFactory;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule_ProvidesMainScreenContractViewFactory;
import be.garmevik.toolkit.model.module.TokenModule;
import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.CountriesListPresenter_Factory;
import be.garmevik.toolkit.presenter.ProfileScreenPresenter;
import be.garmevik.toolkit.presenter.ProfileScreenPresenter_Factory;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter_Factory;
import be.garmevik.toolkit.views.contracts.CountryListContract;
import be.garmevik.toolkit.views.contracts.ProfileScreenContract;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerProfileFragmentComponent implements ProfileFragmentComponent {
  /**
   * Assigned once in initialize(); all three presenter factories share this same provider, so
   * every presenter reaches the NetComponent's Retrofit through it.
   */
  private Provider<Retrofit> retrofitProvider;

  private Provider<ProfileScreenContract.View> providesMainScreenContractViewProvider;

  private Provider<ProfileScreenPresenter> profileScreenPresenterProvider;

  private Provider<CountryListContract.View> providesCountriesListScreenProvider;

  private Provider<CountriesListPresenter> countriesListPresenterProvider;

  /**
   * View from ProfileUpdateModule; the suffix 2 only separates it from the ProfileScreenModule
   * view held above, whose provider method has the same name.
   */
  private Provider<ProfileUpdateContract.View> providesMainScreenContractViewProvider2;

  private Provider<ProfileUpdatePresenter> profileUpdatePresenterProvider;

  private MembersInjector<ProfileDetailsFragment> profileDetailsFragmentMembersInjector;

  private DaggerProfileFragmentComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Factories are handed provider objects, not values, so the assignments must stay in dependency
   * order: retrofitProvider first, then each view provider before the presenter that takes it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // builder.netComponent is copied when this factory is created, after build() has checked it is
    // non-null; each get() calls retrofit() again and turns a null result into a
    // NullPointerException.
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

    // The ScopedProvider keeps the first view the module returns, so repeated injections through
    // this component all reuse that one view object.
    this.providesMainScreenContractViewProvider =
        ScopedProvider.create(
            ProfileScreenModule_ProvidesMainScreenContractViewFactory.create(
                builder.profileScreenModule));

    // Left unscoped, so this component does not cache the presenter; each request goes back to the
    // factory with the current Retrofit and the cached view.
    this.profileScreenPresenterProvider =
        ProfileScreenPresenter_Factory.create(
            retrofitProvider, providesMainScreenContractViewProvider);

    this.providesCountriesListScreenProvider =
        ScopedProvider.create(
            CountriesListModule_ProvidesCountriesListScreenFactory.create(
                builder.countriesListModule));

    this.countriesListPresenterProvider =
        CountriesListPresenter_Factory.create(
            retrofitProvider, providesCountriesListScreenProvider);

    this.providesMainScreenContractViewProvider2 =
        ScopedProvider.create(
            ProfileUpdateModule_ProvidesMainScreenContractViewFactory.create(
                builder.profileUpdateModule));

    this.profileUpdatePresenterProvider =
        ProfileUpdatePresenter_Factory.create(
            retrofitProvider, providesMainScreenContractViewProvider2);

    this.profileDetailsFragmentMembersInjector =
        ProfileDetailsFragment_MembersInjector.create(
            profileScreenPresenterProvider,
            countriesListPresenterProvider,
            profileUpdatePresenterProvider);
  }

  @Override
  public void inject(ProfileDetailsFragment profileDetailsFragment) {
    profileDetailsFragmentMembersInjector.injectMembers(profileDetailsFragment);
  }

  public static final class Builder {
    private ProfileScreenModule profileScreenModule;

    private CountriesListModule countriesListModule;

    private ProfileUpdateModule profileUpdateModule;

    private NetComponent netComponent;

    private Builder() {}

    /**
     * Missing modules are reported in the order checked, so a builder with nothing set fails on
     * ProfileScreenModule first; the component is only constructed once all four checks pass.
     */
    public ProfileFragmentComponent build() {
      if (profileScreenModule == null) {
        throw new IllegalStateException(
            ProfileScreenModule.class.getCanonicalName() + " must be set");
      }
      if (countriesListModule == null) {
        throw new IllegalStateException(
            CountriesListModule.class.getCanonicalName() + " must be set");
      }
      if (profileUpdateModule == null) {
        throw new IllegalStateException(
            ProfileUpdateModule.class.getCanonicalName() + " must be set");
      }
      if (netComponent == null) {
        throw new IllegalStateException(NetComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerProfileFragmentComponent(this);
    }

    public Builder profileScreenModule(ProfileScreenModule profileScreenModule) {
      this.profileScreenModule = Preconditions.checkNotNull(profileScreenModule);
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

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder tokenModule(TokenModule tokenModule) {
      // Only rejects null; the TokenModule is dropped, so it is neither stored nor required by
      // build().
      Preconditions.checkNotNull(tokenModule);
      return this;
    }

    public Builder netComponent(NetComponent netComponent) {
      this.netComponent = Preconditions.checkNotNull(netComponent);
      return this;
    }
  }
}
