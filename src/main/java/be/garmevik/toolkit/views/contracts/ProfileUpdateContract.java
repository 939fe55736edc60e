package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.model.beans.Addressupdate;
import be.garmevik.toolkit.model.beans.ProfileUpdatePostClass;
import be.garmevik.toolkit.util.Objects.UserProfile;

/**
 * The interface To update the ProfileUpdate.
 */
public interface ProfileUpdateContract {

    /**
     * The interface To update the ProfileUpdate.
     */
    interface View {

        /**
         * Update user details
         *
         * @param userProfile the user Details
         */
        void updateUser(UserProfile userProfile);

        /**
         * Show complete.
         */
        void showComplete();


        /**
         * Show error.
         *
         * @param errorMessage the error message from server.
         */
        void showError(String errorMessage);
    }

    /**
     * Two update calls, both with the token first: updateProfile sends a ProfileUpdatePostClass
     * and loadPost sends an Addressupdate. The View side receives the resulting UserProfile
     * through updateUser.
     */
    interface Presenter {

        /**
         * Update user profile details
         */
           void updateProfile(String access_token, ProfileUpdatePostClass profileUpdatePostData);
        void loadPost(String access_token, Addressupdate profileUpdatePostData);
    }

}
