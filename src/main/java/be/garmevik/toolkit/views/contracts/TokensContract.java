package be.garmevik.toolkit.views.contracts;

import be.garmevik.toolkit.util.Objects.Tokens;

/**
 * The interface Tokens contract.
 */
public interface TokensContract {

    /**
     * The interface To update the Tokens.
     */
    interface View {

        /**
         * Refresh the token list.
         *
         * @param tokens the tokens
         */
        void refresh(Tokens tokens);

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
     * loadPost takes no token or other argument, unlike the other presenters. The View side
     * receives the result through refresh(Tokens).
     */
    interface Presenter {

        /**
         * Load tokens
         */
        void loadPost();
    }

}
