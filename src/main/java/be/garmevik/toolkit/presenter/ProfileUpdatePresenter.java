/*
 * Sends two kinds of profile change to the server, an address update and a profile update, each
 * through its own service and its own Subscription field. Both pass the returned UserProfile to
 * the view through updateUser and end with showComplete or showError on the main thread.
 * unsubcribeProfileSubcriptions cancels whichever of the two requests is still running.
 */
package be.garmevik.toolkit.presenter;

import android.util.Log;

import be.garmevik.toolkit.model.beans.Addressupdate;
import be.garmevik.toolkit.model.beans.ProfileUpdatePostClass;
import be.garmevik.toolkit.model.services.PostService;
import be.garmevik.toolkit.model.services.UserProfilePostService;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileUpdatePresenter implements ProfileUpdateContract.Presenter {

    ProfileUpdateContract.View mView;
    Retrofit retrofit;
    private Subscription profileUpdateSubcription;
    private Subscription addressUpdateSubcription;
    @Inject
    public ProfileUpdatePresenter(Retrofit retrofit, ProfileUpdateContract.View view) {
        this.retrofit=retrofit;
        this.mView=view;
    }

    @Override
    public void loadPost(String userToken, Addressupdate addressupdate) {
        // Posts the address update through PostService and keeps the request in
        // addressUpdateSubcription. An earlier request of this kind is replaced in the field but
        // not cancelled first.
        addressUpdateSubcription=retrofit.create(PostService.class).updateUserProfile(userToken,addressupdate).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<UserProfile>() {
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
            public void onNext(UserProfile postList) {
                mView.updateUser(postList);
            }
        });


    }

    @Override
    public void updateProfile(String token, ProfileUpdatePostClass profileUpdatePostClass) {
      // retry(2) resubscribes after an error up to two more times, so the profile is sent at most
      // three times. Because retry comes after subscribeOn, the repeats also run on the io
      // scheduler, and the view sees onError only if the third attempt fails.
      profileUpdateSubcription= retrofit.create(UserProfilePostService.class).profileUpdate(token,profileUpdatePostClass)
                .subscribeOn(Schedulers.io()).retry(2).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<UserProfile>() {
                  @Override
                  public void onCompleted() {
                      mView.showComplete();
                  }

                  @Override
                  public void onError(Throwable e) {
                        // This handler has no null check and no logging, so only the message
                        // reaches the view.
                        mView.showError(e.getMessage());
                  }

                  @Override
                  public void onNext(UserProfile postList) {
                        // Same view callback as the address update, so the view cannot tell which
                        // request produced the profile.
                        mView.updateUser(postList);
                  }
              });


        }

    /**
     * Either field is null if its request never started, so each one is checked on its own.
     */
    public void unsubcribeProfileSubcriptions() {
        if (profileUpdateSubcription!=null)
        {
            profileUpdateSubcription.unsubscribe();
        }
        if(addressUpdateSubcription!=null){
            addressUpdateSubcription.unsubscribe();
        }

    }
}
