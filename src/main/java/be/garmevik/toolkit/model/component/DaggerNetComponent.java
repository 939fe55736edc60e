/*
 * Builds a NetComponent from the network module and hands out a single Retrofit made by that
 * module, created on first use and kept for the component's life.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.module.AppModule;
import be.garmevik.toolkit.model.module.NetModule;
import be.garmevik.toolkit.model.module.NetModule_ProvideRetrofitFactory;

import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerNetComponent implements NetComponent {
  private Provider<Retrofit> provideRetrofitProvider;

  private DaggerNetComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // ScopedProvider runs the module's factory on the first get and gives back that same Retrofit
    // on every later call.
    this.provideRetrofitProvider =
        ScopedProvider.create(NetModule_ProvideRetrofitFactory.create(builder.netModule));
  }

  @Override
  public Retrofit retrofit() {
    return provideRetrofitProvider.get();
  }

  public static final class Builder {
    private NetModule netModule;

    private Builder() {}

    /**
     * build fails with IllegalStateException when no netModule was given.
     */
    public NetComponent build() {
      if (netModule == null) {
        throw new IllegalStateException(NetModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerNetComponent(this);
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * A null module throws at once, through checkNotNull.
     */
    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }
  }
}
