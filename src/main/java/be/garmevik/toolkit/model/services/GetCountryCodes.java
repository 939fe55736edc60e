/*
 * Retrofit interface that fetches phone prefixes for a language and client as a list of integers.
 */
package be.garmevik.toolkit.model.services;

import java.util.ArrayList;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface GetCountryCodes {

    @GET("{language}/get/phones/prefixes?")
    Observable<ArrayList<Integer>> getCountries(@Path("language") String language, @Query("client") String client);

}
