package be.garmevik.toolkit.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import be.garmevik.toolkit.util.Objects.UserOptions;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.network.UserOptionsService;
import be.garmevik.toolkit.util.network.UserProfileService;

import com.google.gson.Gson;

/**
 * Lazily created singleton; getInstance takes no lock.
 */
public class UserDetailsHelper {
    static final boolean ENCRYPTION = true;

    IntegrationUtility integrationUtility = IntegrationUtility.getInstance();
    static UserDetailsHelper userDetailsHelper;
    GetUserDetailsTask getuser;

    public static UserDetailsHelper getInstance() {
        if (userDetailsHelper == null)
            userDetailsHelper = new UserDetailsHelper();
        return userDetailsHelper;
    }

    private UserDetailsHelper() {
    }

    /**
     * Parses the user details json response and saves them
     *
     * @param context                     the context
     * @param response                    the response object
     * @param userDetailsResultListener the user details result listener
     */
    public void parseUserDetailsJsonResponce(Context context, UserProfile response, IntegrationUtility.UserDetailsResultListener userDetailsResultListener) {
        try {
            // Error 12 means nothing was saved; error 11 means an exception was thrown.
            if (saveUserDetails(context, response)) {
                userDetailsResultListener.onUserDetails();
                IntegrationUtility.Log("requestUserData onResponse method onUserDetails sent to caller", context);
            } else {
                IntegrationUtility.Log("Failed saving user details", context);
                userDetailsResultListener.onError(Constants.ERROR.ERROR_USER_TYPE_UNKNOWN);
            }
        } catch (Exception exception) {
            IntegrationUtility.Logc(Log.getStackTraceString(exception));
            userDetailsResultListener.onError(Constants.ERROR.ERROR_USER_TYPE_PARSING);
        }
    }


    /**
     * Saves user details.
     *
     * @param context       the context
     * @param userProfile the user profile
     * @return the boolean
     */
    public boolean saveUserDetails(Context context, UserProfile userProfile) {
        // Gson turns a null profile into "null", so the null check below, not the string, decides
        // whether anything is saved.
        String userDetailsStr = convertUserProfileToString(userProfile);
        if (userProfile != null) {
            if (userProfile.getCustomer() != null) {
                //To store logonID
                integrationUtility.putStringToPrefrerence(context, "userName", userProfile.getCustomer().getLogonId(), !ENCRYPTION);
            }
            // Returns true only when the details JSON was stored. userName may already have been
            // written even when this returns false.
            if (userDetailsStr != null && userDetailsStr.length() > 0) {
                integrationUtility.putStringToPrefrerence(context, "userDetails", userDetailsStr, ENCRYPTION);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the username of logged in user from Shared prefrences
     *
     * @param context
     * @return
     */
    public String getUsername(Context context) {
        //Get logonID value
        return integrationUtility.getStringFromPrefrerence(context, "userName", !ENCRYPTION);
    }

    /**
     * Checks whether any user has logged in or not
     *
     * @param context
     * @return
     */
    public boolean isUserLoggedIn(Context context) {
        // Logged in means a non-empty stored userName, so after flush this reports false.
        return (integrationUtility.getStringFromPrefrerence(context, "userName", !ENCRYPTION).length() > 0);
    }

    /**
     * Converts userProfile object to String
     *
     * @param userProfile
     * @return
     */
    String convertUserProfileToString(UserProfile userProfile) {
        Gson gson = new Gson();
        String userDetailsJson = gson.toJson(userProfile);
        return userDetailsJson;
    }

    /**
     * Converts json String to UserProfile Object
     *
     * @param userDetailsJson
     * @return
     */
    public UserProfile convertStringToUserProfile(String userDetailsJson) {
        Gson gson = new Gson();
        UserProfile user = gson.fromJson(userDetailsJson, UserProfile.class);
        return user;
    }

    /**
     * Clear user details, user options and user name information from preferences
     *
     * @param context
     */
    void flush(Context context) {
        // Empty strings are written instead of removing the entries; getUserDetails and
        // getUserOptions treat "" as absent and return null.
        integrationUtility.putStringToPrefrerence(context, "userDetails", "", ENCRYPTION);
        integrationUtility.putStringToPrefrerence(context, "userOptions", "", ENCRYPTION);
        integrationUtility.putStringToPrefrerence(context, "userName", "", !ENCRYPTION);
    }

    /**
     * Requests for user data.
     *
     * @param context                     the context
     * @param userDetailsResultListener the user details result listener
     * @param username                    the username
     */
    public void requestForUserData(Context context, IntegrationUtility.UserDetailsResultListener userDetailsResultListener, String username) {
        IntegrationUtility.Log("requestForUserData", context);
        // Invoke service for getting user Data
        UserProfileService userProfileService = new UserProfileService(userDetailsResultListener, context);
        String client = IntegrationUtility.getInstance().getClient(context);
        userProfileService.requestUserData(username, client);
    }

    /**
     * Gets the user details.
     *
     * @return the user details
     */
    public UserProfile getUserDetails(Context context) {
        String userData = "";
        UserProfile userObj = null;
        // A null context returns null without touching the preferences.
        if (context != null) {
            try {
                userData = integrationUtility.getStringFromPrefrerence(context, "userDetails", ENCRYPTION);

                if (userData != null && userData.length() > 0) {
                    userObj = convertStringToUserProfile(userData);
                    if (userObj != null) {
                        return userObj;
                    }
                }
            } catch (Exception exception) {
                IntegrationUtility.Logc(Log.getStackTraceString(exception));
            }
        }

        IntegrationUtility.Log("Object not available you may have to request UserDetails again returning NULL", context);
        return null;
    }

    /**
     * Gets the user options.
     *
     * @return the user options
     */
    public UserOptions getUserOptions(Context context) {
        String userOptions = integrationUtility.getStringFromPrefrerence(context, "userOptions", ENCRYPTION);
        UserOptions userObj = null;
        // A stored "null" from a null options object parses to null here, so this still returns
        // null.
        if (userOptions != null && userOptions.length() > 0) {
            userObj = convertStringToUserOptions(userOptions);
            if (userObj != null) {
                return userObj;
            }
        }
        IntegrationUtility.Log("Object not available you may have to request UserOptions again returning NULL", context);
        return null;
    }

    /**
     * Parses the user options json response and saves them.
     *
     * @param context           the context
     * @param response          the response object
     * @param userOptionsResultListener the user options result listener
     */
    public void parseUserOptionsJsonResponce(Context context, UserOptions response, IntegrationUtility.UserDetailsResultListener userOptionsResultListener) {
        try {
            // Options results go through onUserDetails as well; error codes match
            // parseUserDetailsJsonResponce (12 not saved, 11 exception).
            if (saveUserOptions(context, response)) {
                userOptionsResultListener.onUserDetails();
                IntegrationUtility.Log("requestUserData onResponse method onUserOptions sent to caller", context);
            } else {
                IntegrationUtility.Log("Failed saving user details", context);
                userOptionsResultListener.onError(Constants.ERROR.ERROR_USER_TYPE_UNKNOWN);
            }
        } catch (Exception exception) {
            IntegrationUtility.Logc(Log.getStackTraceString(exception));
            userOptionsResultListener.onError(Constants.ERROR.ERROR_USER_TYPE_PARSING);
        }
    }

    /**
     * Saves user options.
     *
     * @param context     the context
     * @param userOptions the user options
     * @return the boolean
     */
    boolean saveUserOptions(Context context, UserOptions userOptions) {
        String userOptionsStr = convertUserOptionsToString(userOptions);
        // Gson turns null options into "null", which is non-empty, so a null argument still
        // returns true.
        if (userOptionsStr != null && userOptionsStr.length() > 0) {
            integrationUtility.putStringToPrefrerence(context, "userOptions", userOptionsStr, ENCRYPTION);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Converts userOptions object to a josn string
     * @param userOptions
     * @return
     */
    String convertUserOptionsToString(UserOptions userOptions) {
        Gson gson = new Gson();
        String json = gson.toJson(userOptions);
        return json;
    }

    /**
     * Converts a json string to userOptions object
     * @param userOptionsJson
     * @return
     */
    UserOptions convertStringToUserOptions(String userOptionsJson) {
        Gson gson = new Gson();
        UserOptions userOptions = gson.fromJson(userOptionsJson, UserOptions.class);
        return userOptions;
    }

    /**
     * Requests for user options.
     *
     * @param context                     the context
     * @param userDetailsResultListener the user details result listener
     * @param username                    the username
     * @param customerNumber              the customer number
     */
    public void requestForUserOptions(Context context, IntegrationUtility.UserDetailsResultListener userDetailsResultListener, String username, String customerNumber) {
        IntegrationUtility.Log("requestForUserOptions", context);
        // Invoke service for getting user data and options
        UserOptionsService userOptionsService = new UserOptionsService(userDetailsResultListener, context);
        String client = IntegrationUtility.getInstance().getClient(context);
        userOptionsService.requestUserOptions(username, customerNumber, client);
    }

    /**
     * Preserve profile.
     *
     * @param context       the context
     * @param customerCode the customer code
     * @param userProfile the user profile
     */
    public void preserveProfile(Context context, String customerCode, UserProfile userProfile) {

        try {
            //Code for storing userProfile values to shared prefrences
            UserDetailsHelper.getInstance().saveUserDetails(context, userProfile);
        } catch (Exception e) {
            IntegrationUtility.Logc("Exception" + e);
        }
    }

    /**
     * Gets the user details async.
     *
     * @param context          the context
     * @param getUserListener the get user listener
     */
    public void getUserDetailsAsync(Context context, IntegrationUtility.GetUserDetailsListener getUserListener) {
        // Any earlier task is cancelled first. AsyncTask skips onPostExecute for a cancelled task,
        // so only the newest listener gets a result.
        cancelUserDetailsAsync();
        getuser = new GetUserDetailsTask(getUserListener);
        getuser.execute(context);
    }

    /**
     * Cancels async task for getting user details
     * @return true if no task is running or the task got cancelled, else false
     */
    public boolean cancelUserDetailsAsync(){
        // A task that has already finished is cancelled again here; cancel returns false then, but
        // isCancelled reports the flag.
        if (getuser!=null && !getuser.isCancelled()) {
            getuser.cancel(true);
            return getuser.isCancelled();
        }
        return true;
    }

    /**
     * The Class GetUserDetailsTask.
     */
    private class GetUserDetailsTask extends AsyncTask<Context, Integer, UserProfile> {

        /**
         * The user details change listener property to return the response objects back to the caller.
         */
        IntegrationUtility.GetUserDetailsListener listener;

        /**
         * Instantiates a new gets the user details task.
         *
         * @param getUserListener the get user listener
         */
        GetUserDetailsTask(IntegrationUtility.GetUserDetailsListener getUserListener) {
            listener = getUserListener;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected UserProfile doInBackground(Context... context) {
            // Only the first context is used; the preferences read and JSON parse run off the main
            // thread.
            return UserDetailsHelper.this.getUserDetails(context[0]);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(UserProfile result) {
            // A null result, whether missing, unparsable or from a null context, is reported as
            // error 14.
            if (result != null) {
                listener.onUserDetails(result);
            } else {
                listener.onError(Constants.ERROR.ERROR_USER_DETAILS_NULL);
            }
        }
    }
}
