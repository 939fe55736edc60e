/*
 * Fetches two server lists for a view, countries and a list of integer codes, each through a
 * service created from the injected Retrofit instance. Each load method keeps its own Subscription
 * field, cancels the earlier request of the same kind, and passes results, completion and errors
 * to the view on the main thread. unsubscribe() cancels both requests in one call, so the two
 * loads can overlap and still be torn down together.
 */
package be.garmevik.toolkit.presenter;

import android.util.Log;

import be.garmevik.toolkit.model.beans.CountriesList;
import be.garmevik.toolkit.model.services.GetCountriesService;
import be.garmevik.toolkit.model.services.GetCountryCodes;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.views.contracts.CountryListContract;

import java.util.ArrayList;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CountriesListPresenter implements CountryListContract.Presenter {

    /**
     * Shared by both loads. A new service proxy is created from it on every call and is not
     * stored.
     */
    private Retrofit retrofit;
    private CountryListContract.View mView;
    /**
     * Each field tracks only the latest request of its kind, so a countries load never cancels a
     * codes load and a codes load never cancels a countries load.
     */
    private Subscription countryListSubscription;
    private  Subscription countryCodeSubcription;

    @Inject
    public CountriesListPresenter(Retrofit retrofit, CountryListContract.View view){
        this.retrofit=retrofit;
        this.mView=view;
    }
    @Override
    public void loadCountries(String token, String client) {
       // The request runs on the io scheduler and callbacks run on the main thread, so the view
       // can touch UI. A second call cancels the earlier request before replacing this field, so
       // unsubscribe() reaches every request still running.
       if(countryListSubscription!=null)
           countryListSubscription.unsubscribe();
       countryListSubscription= retrofit.create(GetCountriesService.class).getCountries(token,client).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).
                        subscribe(new Observer<CountriesList>() {
                            // RxJava ends a stream with either onCompleted or onError and never
                            // both, so showComplete means the request succeeded.
                            @Override
                            public void onCompleted() {
                                mView.showComplete();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the view gets only the message, the full stack trace
                                // goes to the log, and showComplete is not called.
                                if (e != null) {
                                    mView.showError(e.getMessage());
                                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                                }


                            }

                            @Override
                            public void onNext(CountriesList countriesList) {
                                mView.update(countriesList);
                            }
                        });





    }

    @Override
    public void loadCountryCodes(String token, String client) {
     // Uses the same cancel-then-replace step as loadCountries, but on its own field.
     if(countryCodeSubcription!=null)
         countryCodeSubcription.unsubscribe();
     countryCodeSubcription=retrofit.create(GetCountryCodes.class).getCountries(token,client).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<ArrayList<Integer>>() {
            @Override
            public void onCompleted() {
                mView.showComplete();

            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    mView.showError(e.getMessage());
                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                }


            }

            @Override
            public void onNext(ArrayList<Integer> integers) {
                // The integer list goes to updateContacts, not to update.
                mView.updateContacts(integers);
            }
        });
    }

    /**
     * The null checks let this run before either load has started. Once a request is cancelled,
     * its callbacks no longer reach the view.
     */
    public void unsubscribe() {
        if(countryListSubscription!=null)
            countryListSubscription.unsubscribe();
        if(countryCodeSubcription!=null)
            countryCodeSubcription.unsubscribe();
    }


}
