package be.garmevik.toolkit.views.contracts;

/**
 * The interface local storage contract.
 */
public interface LocalStorageContract {

    /**
     * Stores and retrieves strings by key; the result for an unknown key depends on the
     * implementation.
     */
    interface Presenter{
        /**
         * store data.
         */
        void store(String key,String value);

        /**
         * retrieve data.
         */
        String retrieve(String key);
    }

}
