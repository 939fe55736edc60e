package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.model.beans.StreetsDetails;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface StreetNamesGetService {
    /**
     * Streets of a postcode and town matching the search; the map holds client, countryCode,
     * postcode, town and search.
     */
    @GET("{language}/get/streets")
    Observable<StreetsDetails> getStreets(@Path("language") String language, @QueryMap Map<String, String> query);
}
