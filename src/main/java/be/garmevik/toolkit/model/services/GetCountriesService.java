/*
 * Retrofit interface that fetches the country list for a language and client as an Observable.
 */
package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.model.beans.CountriesList;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface GetCountriesService {

    @GET("{language}/get/countries?")
    Observable<CountriesList> getCountries(@Path("language") String language, @Query("client") String client);

}
