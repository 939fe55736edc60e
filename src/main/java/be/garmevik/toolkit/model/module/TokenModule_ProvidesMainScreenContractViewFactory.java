/*
 * Supplies the token screen's view for injection. It gets the view from
 * TokenModule.providesMainScreenContractView.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.views.contracts.TokensContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TokenModule_ProvidesMainScreenContractViewFactory
    implements Factory<TokensContract.View> {
  private final TokenModule module;

  public TokenModule_ProvidesMainScreenContractViewFactory(TokenModule module) {
    this.module = module;
  }

  @Override
  public TokensContract.View get() {
    // Asks the module again on every get without caching, and throws NullPointerException with
    // this message when the module returns null.
    return Preconditions.checkNotNull(
        module.providesMainScreenContractView(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TokensContract.View> create(TokenModule module) {
    return new TokenModule_ProvidesMainScreenContractViewFactory(module);
  }
}
