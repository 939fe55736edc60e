package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.model.beans.PostCodes;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface PostalCodeGetService {
    /**
     * Postcodes and towns matching the search; the map holds client, countryCode and search.
     */
    @GET("{language}/get/postcodes")
    Observable<PostCodes> getCountries(@Path("language") String language, @QueryMap Map<String, String> query);
}
