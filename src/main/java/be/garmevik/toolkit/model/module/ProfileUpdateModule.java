/*
 * Holds the profile-update view handed in at construction and provides it to the @CustomScope
 * component that installs this module.
 */
package be.garmevik.toolkit.model.module;

import be.garmevik.toolkit.util.CustomScope;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;

import dagger.Module;
import dagger.Provides;

@Module
public class ProfileUpdateModule {
    private final ProfileUpdateContract.View mView;

    public ProfileUpdateModule(ProfileUpdateContract.View mView) {
        this.mView = mView;
    }

    /**
     * The scope annotation ties this binding to one component instance, which keeps the view
     * referenced for the component's lifetime.
     */
    @Provides
    @CustomScope
    ProfileUpdateContract.View providesMainScreenContractView() {
        return mView;
    }
}
