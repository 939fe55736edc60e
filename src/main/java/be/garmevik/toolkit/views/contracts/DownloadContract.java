package be.garmevik.toolkit.views.contracts;

import okhttp3.ResponseBody;

/**
 * The interface Download contract.
 */
public interface DownloadContract {

    /**
     * The interface To update the download.
     */
    interface View {

         /**
          * Receives the raw OkHttp body, which can be read only once and must be closed
          * afterwards.
          */
         void download( ResponseBody userProfile);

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
     * loadPost takes only the download URL, with no token.
     */
    interface Presenter {

        /**
         * Load download details
         */
        void loadPost(String downloadurl);
    }

}
