/*
 * Searches for street names within a postcode and town and passes the matches to a view.
 * loadStreets builds a parameter map, cancels any search still running and starts a new request,
 * so only the latest search can update the view. unsubscribeStreetSubcription cancels that one
 * request.
 */
package be.garmevik.toolkit.presenter;

import android.util.Log;

import be.garmevik.toolkit.model.beans.StreetsDetails;
import be.garmevik.toolkit.model.services.StreetNamesGetService;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.views.contracts.StreetListContract;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StreetListPresenter implements StreetListContract.Presenter {

    StreetListContract.View mView;
    Retrofit retrofit;
    /**
     * Holds only the most recent search request.
     */
    private Subscription streetListSubscription;

    @Inject
    public StreetListPresenter(Retrofit retrofit, StreetListContract.View view) {
        this.retrofit=retrofit;
        this.mView=view;
    }

    @Override
    public void loadStreets(String userToken, String postcode, String town, String search, String client) {

        Map<String, String> map = new HashMap<>();
        map.put("client", client);
        // The country code is fixed to "BE". The other four entries come straight from the
        // arguments, and a null argument is stored as a null value.
        map.put("countryCode", "BE");
        map.put("postcode", postcode);
        map.put("town", town);
        map.put("search", search);
        // Request runs on io and the view is updated on the main thread. A new call cancels the
        // earlier request before replacing the stored subscription.
        unsubscribeStreetSubcription();
        streetListSubscription=retrofit.create(StreetNamesGetService.class).getStreets(userToken,map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<StreetsDetails>() {
            @Override
            public void onCompleted() {
                // Not reached after an error, so it signals a search that succeeded.
                mView.showComplete();
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    // The view shows the message and the stack trace goes to the log.
                    mView.showError(e.getMessage());
                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                }


            }

            @Override
            public void onNext(StreetsDetails streetsDetails) {
                // Each StreetsDetails result is passed to the view unchanged.
                mView.updateStreetLis(streetsDetails);
            }
        });

    }

    /**
     * Cancels the street search still running. Does nothing if loadStreets has never run.
     */
    public void unsubscribeStreetSubcription() {
        // Does nothing if loadStreets has never run.
        if (streetListSubscription!=null)
        {
            streetListSubscription.unsubscribe();
        }

    }
}
