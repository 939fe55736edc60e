/*
 * Fetches the user options for a bearer token, API key and client, reusing the Retrofit instance
 * built by IZILoginRequesterService against the base URL. requestUserOptions creates the call,
 * stores it in the call field and enqueues it; a non-null body goes to
 * UserDetailsHelper.parseUserOptionsJsonResponce along with the listener, and every failure path
 * ends in the listener's onError.
 */
package be.garmevik.toolkit.util.network;

import android.content.Context;

import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.UserOptions;
import be.garmevik.toolkit.util.UserDetailsHelper;
import be.garmevik.toolkit.util.apis.UserOptionsAPI;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserOptionsService extends IZILoginRequesterService {

    Call<UserOptions> call;

    /**
     * Only a UserDetailsResultListener is accepted, which lets onResponse cast the inherited
     * resultListener back to that type.
     */
    public UserOptionsService(IntegrationUtility.UserDetailsResultListener listener, Context a_context) {
        super(listener,a_context);
    }

    public void requestUserOptions(String bearerToken, String apiKey, String client) {


        if (retrofit != null) {
            UserOptionsAPI userDetailRequester = retrofit.create(UserOptionsAPI.class);

            // The client and API key travel in one map under the keys client and key, passed next
            // to the bearer token to UserOptionsAPI.getPostList.
            Map<String, String> map = new HashMap<>();

            map.put("client", client);
            map.put("key", apiKey);
            call = userDetailRequester.getPostList(bearerToken, map);
        } else {
            // When retrofit is null, the listener receives onError(10) here once and the request
            // stops without reaching the null-call branch below.
            IntegrationUtility.Logc("Retrofit could not be created it is null ");
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
            return;
        }
        IntegrationUtility.Logc("requestUserOptions method ");
        if (call != null) {
            // enqueue returns at once; Retrofit on Android runs one callback later on the main
            // thread, so results arrive after this method has returned.
            call.enqueue(new Callback<UserOptions>() {
                @Override
                public void onResponse(Call<UserOptions> call, Response<UserOptions> response) {
                    // A null body, as Retrofit returns for HTTP error statuses, is logged and
                    // reported to the listener as 13.
                    if (response != null && response.body() != null) {
                        UserDetailsHelper.getInstance().parseUserOptionsJsonResponce(context, response.body(), (IntegrationUtility.UserDetailsResultListener) resultListener);
                    } else {
                        IntegrationUtility.Logc("Response for userOptions is null");
                        resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_RETROFIT_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<UserOptions> call, Throwable t) {
                    // Transport or conversion failures report the same code as a null body, so the
                    // listener cannot tell them apart from the code alone.
                    IntegrationUtility.Logc("requestUserOptions onFailure method response failed " + t.getLocalizedMessage());
                    resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_RETROFIT_ERROR);
                }
            });
        } else {
            IntegrationUtility.Logc("Call Options API is null ");
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
        }
    }

}
