/*
 * Supplies the street-list view passed to the constructor to ListComponent, or to any other
 * component scoped with @CustomScope.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.StreetListContract;

import dagger.Module;
import dagger.Provides;

@Module
public class StreetDetailsModule {
    private final StreetListContract.View mView;

    public StreetDetailsModule(StreetListContract.View mView) {
        this.mView = mView;
    }

    /**
     * Every injection within one component resolves to the constructor's view.
     */
    @Provides
    @CustomScope
    StreetListContract.View providesMainScreenContractView() {
        return mView;
    }
}
