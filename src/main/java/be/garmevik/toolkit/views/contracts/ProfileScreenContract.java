package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.util.Objects.UserProfile;

/**
 * The interface Profile screen contract.
 */
public interface ProfileScreenContract {

    /**
     * The interface To update the Profile screen.
     */
    interface View {

         /**
          * The view receives an already parsed UserProfile, not a raw response.
          */
         void showPosts( UserProfile userProfile);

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
     * The user details string comes first and the token second, the reverse of the token-first
     * order in the other contracts.
     */
    interface Presenter {

        /**
         * Load user profile details
         */
        void loadUserProfileDetails(String userDetails,String access_token);
    }

}
