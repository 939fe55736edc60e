/*
 * Supplies a Context for injection from TokenModule.providesActivity.
 */
package be.garmevik.toolkit.model.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TokenModule_ProvidesActivityFactory implements Factory<Context> {
  private final TokenModule module;

  public TokenModule_ProvidesActivityFactory(TokenModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Each get asks the module again; a null result throws NullPointerException instead of being
    // injected.
    return Preconditions.checkNotNull(
        module.providesActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(TokenModule module) {
    return new TokenModule_ProvidesActivityFactory(module);
  }
}
