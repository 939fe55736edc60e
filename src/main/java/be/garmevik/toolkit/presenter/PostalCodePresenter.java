/*
 * Looks up postal codes that match a search string and hands them to a view. loadPost packs the
 * client, a fixed country code and the search into a parameter map, cancels any lookup still
 * running and then starts a new one. Only one Subscription is held at a time, and
 * unsubcribePostalCode cancels it.
 */
package be.garmevik.toolkit.presenter;

import android.util.Log;

import be.garmevik.toolkit.model.beans.PostCodes;
import be.garmevik.toolkit.model.services.PostalCodeGetService;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.views.contracts.PostalCodeContract;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PostalCodePresenter implements PostalCodeContract.Presenter {

    PostalCodeContract.View mView;
    Retrofit retrofit;
    /**
     * Holds only the latest lookup. Each loadPost cancels the old one before overwriting this
     * field.
     */
    private Subscription postalCodeSubscription;
    @Inject
    public PostalCodePresenter(Retrofit retrofit, PostalCodeContract.View view) {
        this.mView=view;
        this.retrofit=retrofit;
    }

    @Override
    public void loadPost(String userToken, String search, String client) {
        Map<String, String> map = new HashMap<>();
        map.put("client", client);
        // The country is always "BE" and callers cannot change it. For example, search "100" with
        // client "x" gives the map client=x, countryCode=BE, search=100.
        map.put("countryCode", "BE");
        map.put("search", search);
        // Work runs on io and callbacks run on the main thread. A later call cancels the earlier
        // subscription before replacing the stored one.
        unsubcribePostalCode();
        postalCodeSubscription = retrofit.create(PostalCodeGetService.class).getCountries(userToken,map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<PostCodes>() {
            // Not called after an error, so showComplete is reached only on success.
            @Override
            public void onCompleted() {
                mView.showComplete();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the view shows the message and the stack trace is logged. Completion
                // is not signalled.
                if (e != null) {
                    mView.showError(e.getMessage());
                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                }


            }

            @Override
            public void onNext(PostCodes postCodes) {
                // Each emitted PostCodes value goes to the view unchanged.
                mView.updatePostalCodeLis(postCodes);
            }
        });

    }

    /**
     * Cancels the lookup still running. Does nothing if loadPost has never run.
     */
    public void unsubcribePostalCode() {
        if(postalCodeSubscription!=null)
        {
            postalCodeSubscription.unsubscribe();
        }

    }


}
