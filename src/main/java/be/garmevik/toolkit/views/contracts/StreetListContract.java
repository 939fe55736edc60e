package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.model.beans.StreetsDetails;

/**
 * The interface Street list contract.
 */
public interface StreetListContract {

    /**
     * The interface To update the Street list.
     */
    interface View {

        /**
         * Update street list
         *
         * @param streetsDetails the street list
         */
        void updateStreetLis(StreetsDetails streetsDetails);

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
     * loadStreets takes five Strings in this order: token, country code, postalCodeStr, city,
     * postal_code. Because the types match, callers must keep the order exactly.
     */
    interface Presenter {

        /**
         * Load street list
         */
        void loadStreets(String access_token,String countryCode,String postalCodeStr,String city,String postal_code);
    }

}
