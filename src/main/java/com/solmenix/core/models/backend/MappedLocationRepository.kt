/*
 * Loads a MappedLocation by id. It prefers the copy held in MapCacheHelper and otherwise falls
 * back to a Retrofit service built from Common's REST adapter. If the cached location is missing
 * or fails isValid, an asynchronous findById is started. A successful response is saved to the
 * cache before it is passed on. A failed or unsuccessful call instead gives the listener whatever
 * cache.loadLocationIds returns for the earlier cached copy. The listener may therefore be called
 * at once on a cache hit, or later from the Retrofit callback.
 */
package com.solmenix.core.models.backend

import android.content.Context
import android.util.Log
import com.solmenix.core.Common
import com.solmenix.core.models.MappedLocation
import com.solmenix.core.models.internal.MapCacheHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Repository for MappedLocation and environment objects data
 */
open class MappedLocationRepository(context: Context, private val cache: MapCacheHelper) {
    private var service: MappedLocationService

    init {
        // The service is created once per repository, when the repository is constructed.
        service = Common.getRestAdapter(context).get().create(MappedLocationService::class.java)
    }

    open fun loadLocation(i: Int, cb: LocationListener) {
        val location = cache.loadLocation(i)
        if (location == null || !location.isValid()) {
            // The cached copy, if any, is passed on so a failed fetch hands it to loadLocationIds.
            service.findById(i, null).enqueue(LocationCallback(location, cb))
        } else {
            cb.onLocation(location)
        }
    }

    inner class LocationCallback(private val cachedLocation: MappedLocation?, private val listener: LocationListener) : Callback<MappedLocation> {

        override fun onFailure(call: Call<MappedLocation>, t: Throwable) {
            Log.e("Loopback", "Unable to retrieve MappedLocation - defaulting to cache. May be outdated.", t)
            listener.onLocation(this@MappedLocationRepository.cache.loadLocationIds(cachedLocation))
        }

        override fun onResponse(call: Call<MappedLocation>, response: Response<MappedLocation>) {
            // Non-2xx responses are sent through onFailure with an empty Throwable, so they end in
            // the same cache fallback as network errors.
            if (response.isSuccessful) {
                val location = response.body()
                this@MappedLocationRepository.cache.saveLocation(location)
                listener.onLocation(location)
            } else
                onFailure(call, Throwable())
        }
    }

    interface LocationListener {
        fun onLocation(location: MappedLocation?)
    }
}
