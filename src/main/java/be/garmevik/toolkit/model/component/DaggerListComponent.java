/*
 * Builds a component for PostalCodeAdapter whose only requirement is a NetComponent: build()
 * throws IllegalStateException when it is missing, and inject() leaves the adapter untouched
 * because it uses a no-op members injector.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.adapters.PostalCodeAdapter;
import be.garmevik.toolkit.model.module.PostalCodeModule;
import be.garmevik.toolkit.model.module.StreetDetailsModule;

import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

public final class DaggerListComponent implements ListComponent {
  /**
   * The builder is taken only so that build()'s check has run; none of its values are kept.
   */
  private DaggerListComponent(Builder builder) {}

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(PostalCodeAdapter postalCodeAdapter) {
    // The no-op injector does nothing with the adapter, so calling inject() changes none of its
    // fields.
    MembersInjectors.<PostalCodeAdapter>noOp().injectMembers(postalCodeAdapter);
  }

  public static final class Builder {
    private NetComponent netComponent;

    private Builder() {}

    public ListComponent build() {
      if (netComponent == null) {
        throw new IllegalStateException(NetComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerListComponent(this);
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder postalCodeModule(PostalCodeModule postalCodeModule) {
      // Only rejects null; the module is dropped, so it affects neither build() nor inject().
      Preconditions.checkNotNull(postalCodeModule);
      return this;
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder streetDetailsModule(StreetDetailsModule streetDetailsModule) {
      Preconditions.checkNotNull(streetDetailsModule);
      return this;
    }

    public Builder netComponent(NetComponent netComponent) {
      this.netComponent = Preconditions.checkNotNull(netComponent);
      return this;
    }
  }
}
