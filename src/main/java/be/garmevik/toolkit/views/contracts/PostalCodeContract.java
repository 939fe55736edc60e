package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.model.beans.PostCodes;

/**
 * The interface Postal code contract.
 */
public interface PostalCodeContract {

    /**
     * The interface To update the postal codes.
     */
    interface View {

        /**
         * Update postal code list
         *
         * @param postCodes the postal codes
         */
        void updatePostalCodeLis(PostCodes postCodes);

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
     * loadPost takes the token, then the country code, then the postal code string. Because all
     * three are Strings, a swapped order still compiles.
     */
    interface Presenter {

        /**
         * Load postal codes
         */
        void loadPost(String access_token,String countryCode,String postalCodeStr);
    }

}
