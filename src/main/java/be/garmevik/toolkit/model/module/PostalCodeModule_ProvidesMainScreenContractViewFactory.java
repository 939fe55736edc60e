/*
 * Supplies the postal code screen's view for injection. It gets the view from
 * PostalCodeModule.providesMainScreenContractView.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.PostalCodeContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PostalCodeModule_ProvidesMainScreenContractViewFactory
        implements Factory<PostalCodeContract.View> {
  private final PostalCodeModule module;

  public PostalCodeModule_ProvidesMainScreenContractViewFactory(PostalCodeModule module) {
    this.module = module;
  }

  @Override
  public PostalCodeContract.View get() {
    // Asks the module again on every get without caching, and throws NullPointerException with
    // this message if the module returns null.
    return Preconditions.checkNotNull(
        module.providesMainScreenContractView(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PostalCodeContract.View> create(PostalCodeModule module) {
    return new PostalCodeModule_ProvidesMainScreenContractViewFactory(module);
  }
}
