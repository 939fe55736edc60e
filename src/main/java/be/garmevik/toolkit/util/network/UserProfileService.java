/*
 * Fetches the user profile for a bearer token and API key through the Retrofit instance of
 * IZILoginRequesterService and hands the result to UserDetailsHelper.parseUserDetailsJsonResponce
 * with the listener. The request is created, stored in the call field and enqueued, so the result
 * arrives later through a callback.
 */
package be.garmevik.toolkit.util.network;

import android.content.Context;

import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.UserDetailsHelper;
import be.garmevik.toolkit.util.apis.UserDetailsAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileService extends IZILoginRequesterService {

    Call<UserProfile> call;

    /**
     * Only a UserDetailsResultListener is accepted, which keeps the cast in onResponse valid.
     */
    public UserProfileService(IntegrationUtility.UserDetailsResultListener listener, Context a_context) {
        super(listener,a_context);
    }

    public void requestUserData(String bearerToken, String apiKey) {

        // When retrofit is null, the listener receives onError(10) here once and the request
        // stops without reaching the null-call branch below.
        if (retrofit != null) {
            UserDetailsAPI userDetailRequester = retrofit.create(UserDetailsAPI.class);
            // Each call to requestUserData overwrites the call field with a new Call.
            call = userDetailRequester.getPostList(bearerToken, apiKey);
        } else {
            IntegrationUtility.Logc("Retrofit could not be created it is null ");
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
            return;
        }

        if (call != null) {
            call.enqueue(new Callback<UserProfile>() {
                @Override
                public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                    IntegrationUtility.Logc("requestUserData onResponse method ");
                    // Unlike UserOptionsService, the body is not checked for null here, so for a
                    // non-2xx status the helper receives null.
                    UserDetailsHelper.getInstance().parseUserDetailsJsonResponce(context, response.body(), (IntegrationUtility.UserDetailsResultListener) resultListener);
                }

                @Override
                public void onFailure(Call<UserProfile> call, Throwable t) {
                    IntegrationUtility.Logc("requestUserData onFailure method response failed " + t.getLocalizedMessage());
                    resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_RETROFIT_ERROR);
                }
            });
        } else {
            IntegrationUtility.Logc("Call API is null ");
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
        }
    }

}
