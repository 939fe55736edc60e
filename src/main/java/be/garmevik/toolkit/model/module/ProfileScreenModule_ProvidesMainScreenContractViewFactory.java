/*
 * Supplies the profile screen's view for injection. It gets the view from
 * ProfileScreenModule.providesMainScreenContractView.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.ProfileScreenContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProfileScreenModule_ProvidesMainScreenContractViewFactory
        implements Factory<ProfileScreenContract.View> {
  private final ProfileScreenModule module;

  public ProfileScreenModule_ProvidesMainScreenContractViewFactory(ProfileScreenModule module) {
    this.module = module;
  }

  @Override
  public ProfileScreenContract.View get() {
    // Asks the module again on every get without caching; a null from the module throws
    // NullPointerException carrying this message instead of being injected.
    return Preconditions.checkNotNull(
        module.providesMainScreenContractView(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProfileScreenContract.View> create(ProfileScreenModule module) {
    return new ProfileScreenModule_ProvidesMainScreenContractViewFactory(module);
  }
}
