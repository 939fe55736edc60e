/*
 * Supplies the street list view for injection. It gets the view from
 * StreetDetailsModule.providesMainScreenContractView.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.StreetListContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StreetDetailsModule_ProvidesMainScreenContractViewFactory
        implements Factory<StreetListContract.View> {
  private final StreetDetailsModule module;

  public StreetDetailsModule_ProvidesMainScreenContractViewFactory(StreetDetailsModule module) {
    this.module = module;
  }

  @Override
  public StreetListContract.View get() {
    // Asks the module again on every get without caching, and throws NullPointerException with
    // this message when the module returns null.
    return Preconditions.checkNotNull(
        module.providesMainScreenContractView(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StreetListContract.View> create(StreetDetailsModule module) {
    return new StreetDetailsModule_ProvidesMainScreenContractViewFactory(module);
  }
}
