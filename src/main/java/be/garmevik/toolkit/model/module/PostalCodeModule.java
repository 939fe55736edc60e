/*
 * Supplies the postal-code view given at construction to the component that installs it, such as
 * ListComponent.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.PostalCodeContract;

import dagger.Module;
import dagger.Provides;

@Module
public class PostalCodeModule {
    private final PostalCodeContract.View mView;

    public PostalCodeModule(PostalCodeContract.View mView) {
        this.mView = mView;
    }

    @Provides
    @CustomScope
    PostalCodeContract.View providesMainScreenContractView() {
        return mView;
    }
}
