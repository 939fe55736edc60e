/*
 * Provides the profile-screen view fixed at construction to ProfileFragmentComponent, or to any
 * other component with the same scope.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.ProfileScreenContract;

import dagger.Module;
import dagger.Provides;

@Module
public class ProfileScreenModule {
    private final ProfileScreenContract.View mView;

    public ProfileScreenModule(ProfileScreenContract.View mView) {
        this.mView = mView;
    }

    /**
     * No new view is created; every request resolves to the instance passed into the constructor.
     */
    @Provides
    @CustomScope
    ProfileScreenContract.View providesMainScreenContractView() {
        return mView;
    }
}
