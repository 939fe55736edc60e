/*
 * Adapts NetModule.provideRetrofit to Dagger's Factory interface, so each get() calls the module
 * again and rejects a null result.
 */
package be.garmevik.toolkit.model.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetModule module;

  public NetModule_ProvideRetrofitFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public Retrofit get() {
    // A null Retrofit throws a NullPointerException with this message instead of being injected.
    return Preconditions.checkNotNull(
        module.provideRetrofit(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(NetModule module) {
    return new NetModule_ProvideRetrofitFactory(module);
  }
}
