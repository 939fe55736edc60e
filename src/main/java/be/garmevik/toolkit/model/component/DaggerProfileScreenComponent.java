/*
 * Produces an empty ProfileScreenComponent: its builder demands a NetComponent, and build() throws
 * IllegalStateException without one, but the component itself keeps nothing and offers no methods.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.module.ProfileScreenModule;

import dagger.internal.Preconditions;

public final class DaggerProfileScreenComponent implements ProfileScreenComponent {
  /**
   * The builder is used only to pass build()'s check; nothing from it is stored.
   */
  private DaggerProfileScreenComponent(Builder builder) {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private NetComponent netComponent;

    private Builder() {}

    public ProfileScreenComponent build() {
      if (netComponent == null) {
        throw new IllegalStateException(NetComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerProfileScreenComponent(this);
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder profileScreenModule(ProfileScreenModule profileScreenModule) {
      // Only rejects null; the module is not kept, so build() neither needs nor uses it.
      Preconditions.checkNotNull(profileScreenModule);
      return this;
    }

    public Builder netComponent(NetComponent netComponent) {
      this.netComponent = Preconditions.checkNotNull(netComponent);
      return this;
    }
  }
}
