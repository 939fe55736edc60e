/*
 * Exchanges a refresh token for new tokens and hands them to the view. loadPost reads the client
 * and the refresh token through the injected Context at call time, wraps them in a RefreshToken
 * body and posts it on the io scheduler. Results, completion and errors reach the view on the main
 * thread, and the request is kept in one field so that unsubcribeTokensSubcription can cancel it.
 */
package be.garmevik.toolkit.presenter;

import android.content.Context;
import android.util.Log;

import be.garmevik.toolkit.model.services.RefreshTokenPostService;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.views.contracts.TokensContract;

import javax.inject.Inject;

import retrofit2.Retrofit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TokensPresenter implements TokensContract.Presenter {

    private Retrofit retrofit;
    private TokensContract.View mView;
    private Subscription tokensSubcription;
    /**
     * Used only in loadPost, to read the client and the refresh token.
     */
    private Context context;
    @Inject
    public TokensPresenter(Retrofit retrofit, TokensContract.View view, Context context){
        this.retrofit=retrofit;
        this.mView=view;
        this.context=context;
    }
    @Override
    public void loadPost() {
        // Both values are read on every call, so each request uses whatever the helpers return at
        // that moment rather than values captured at construction.
        Client client = new Client(IntegrationUtility.getInstance().getClient(context));
        String refreshToken= TokenHelper.getInstance().getRefreshToken(context);
        // Overwrites the field without cancelling an earlier refresh. Only the latest request can
        // then be cancelled.
        tokensSubcription=retrofit.create(RefreshTokenPostService.class).getPostList(new RefreshToken(client, refreshToken)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(new Observer<Tokens>() {
            @Override
            public void onCompleted() {
                mView.showComplete();
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    // The view shows the message and the stack trace is logged. Completion is not
                    // signalled after an error.
                    mView.showError(e.getMessage());
                    IntegrationUtility.Logc(Log.getStackTraceString(e));
                }


            }

            @Override
            public void onNext(Tokens postList) {
                // The tokens returned by the server are passed to the view's refresh method.
                mView.refresh(postList);
            }
        });


    }

    public void unsubcribeTokensSubcription() {
        if(tokensSubcription!=null)
        {
            tokensSubcription.unsubscribe();
        }

    }


}
