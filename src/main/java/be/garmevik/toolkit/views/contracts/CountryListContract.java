package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.model.beans.CountriesList;

import java.util.ArrayList;

/**
 * The interface Country list contract.
 */
public interface CountryListContract {

    /**
     * The interface To update the Country list.
     */
    interface View {

        /**
         * Update country list.
         *
         * @param countriesList the countries list
         */
        void update(CountriesList countriesList);

        /**
         * Update country code list.
         * @param countryCodelist the countries code list
         */
        void updateContacts(ArrayList<Integer> countryCodelist);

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
     * Both loads take the access token, then the language. The View side offers update for the
     * country list and updateContacts for the integer code list.
     */
    interface Presenter {

        /**
         * Load countries.
         */
        void loadCountries(String token, String language);

        /**
         * Load country codes.
         */
        void loadCountryCodes(String token, String language);
    }

}
