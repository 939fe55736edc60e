/*
 * Supplies the profile update screen's view for injection. It gets the view from
 * ProfileUpdateModule.providesMainScreenContractView.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProfileUpdateModule_ProvidesMainScreenContractViewFactory
    implements Factory<ProfileUpdateContract.View> {
  private final ProfileUpdateModule module;

  public ProfileUpdateModule_ProvidesMainScreenContractViewFactory(ProfileUpdateModule module) {
    this.module = module;
  }

  @Override
  public ProfileUpdateContract.View get() {
    // Asks the module again on every get without caching; a null from the module throws
    // NullPointerException carrying this message instead of being injected.
    return Preconditions.checkNotNull(
        module.providesMainScreenContractView(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProfileUpdateContract.View> create(ProfileUpdateModule module) {
    return new ProfileUpdateModule_ProvidesMainScreenContractViewFactory(module);
  }
}
