/*
 * Fetches the user's profile for a view, using a token and a client value. The result, completion
 * or error is delivered on the main thread. The request is held in one Subscription so that
 * unsubscribeProfile can cancel it.
 */
package be.garmevik.toolkit.presenter;

import android.util.Log;

import be.garmevik.toolkit.model.services.UserProfileGetService;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.views.contracts.ProfileScreenContract;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileScreenPresenter implements ProfileScreenContract.Presenter {
    ProfileScreenContract.View mView;
    Retrofit retrofit;
    private Subscription profileSubscription;
    @Inject
    public ProfileScreenPresenter(Retrofit retrofit, ProfileScreenContract.View view) {
        this.retrofit=retrofit;
        this.mView=view;
    }

    @Override
    public void loadUserProfileDetails(String userToken, String client) {
        // The field is overwritten without cancelling an earlier request. After two calls,
        // unsubscribeProfile reaches only the second one.
        profileSubscription=retrofit.create(UserProfileGetService.class).getUserProfileDetails(userToken,client).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<UserProfile>() {
            @Override
            public void onCompleted() {
                // Runs only when the request ends without error.
                mView.showComplete();
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    // The view gets the error message and the stack trace is logged. showComplete
                    // does not follow.
                    mView.showError(e.getMessage());
                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                }


            }

            @Override
            public void onNext(UserProfile postList) {
                // The fetched profile is passed to showPosts.
                mView.showPosts(postList);
            }
        });


    }

    /**
     * Does nothing if no load has started yet.
     */
    public void unsubscribeProfile() {
        if(profileSubscription!=null)
        {
            profileSubscription.unsubscribe();
        }

    }
}
