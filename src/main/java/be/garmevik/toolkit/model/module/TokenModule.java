/*
 * Provides both the tokens view and a Context, each fixed at construction, to a @CustomScope
 * component such as ProfileFragmentComponent.
 */
package be.garmevik.toolkit.model.module;

import android.content.Context;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.TokensContract;

import dagger.Module;
import dagger.Provides;

@Module
public class TokenModule {
    private final TokensContract.View mView;
    private final Context mContext;

    public TokenModule(TokensContract.View mView, Context mContext) {
        this.mView = mView;
        this.mContext = mContext;
    }

    @Provides
    @CustomScope
    TokensContract.View providesMainScreenContractView() {
        return mView;
    }

    /**
     * Any injected Context resolves to this one instance, which stays referenced for as long as
     * the component lives.
     */
    @Provides
    @CustomScope
    Context providesActivity() {
        return mContext;
    }
}
