package com.solmenix.core;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.models.AccessPoint;
import com.solmenix.core.models.MappedLocationData;
import com.solmenix.core.models.backend.MappedLocationRepository;
import com.solmenix.core.models.backend.NodeConfigFactory;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.sensors.ScanRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class BleMappedLocationResolver {

    /**
     * -1 means no floor has been chosen yet. Floor loads only start once this is set.
     */
    int currentFloorId;
    int minSightings;
    protected Set<String> macAddresses;
    /**
     * Address-to-floor cache filled from local configs. Entries are never removed here.
     */
    protected Map<String, Integer> macToFloorId = new HashMap<>();

    private MapCacheHelper localConfigStore;
    private NodeConfigFactory remoteConfigClient;
    private MappedLocationRepository floorClient;

    MappedLocationResolveCallback resolveCallback;
    /**
     * Allows only one remote config fetch at a time. It is set by compareAndSet and cleared when
     * the fetch succeeds.
     */
    private AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public BleMappedLocationResolver(Context applicationContext) {
        this.currentFloorId = -1;
        this.macAddresses = Collections.synchronizedSet(new HashSet<String>(5));

        localConfigStore = MapCacheHelper.getInstance(applicationContext);
        remoteConfigClient = new NodeConfigFactory(applicationContext, localConfigStore);
        floorClient = new MappedLocationRepository(applicationContext, localConfigStore);
    }

    public void setResolveCallback(MappedLocationResolveCallback callback) {
        resolveCallback = callback;
    }

    public void setMinSightings(int minSightings) {
        this.minSightings = minSightings;
    }


    public void processScanResults(List<ScanRecord> scanRecords) {
        for (ScanRecord scanRecord : scanRecords) {

            // With no callback set, the loop stops at the first record and nothing is collected.
            if(resolveCallback == null)
                break;

            // Null records and records below version 1 are skipped before they count toward the
            // five.
            if (scanRecord == null || scanRecord.getVersion() < 1) {
                continue;
            }

            // A set, so an address seen repeatedly counts only once.
            macAddresses.add(scanRecord.getAddress2());

            // The set is cleared only when a floor wins, so this runs again for every later record
            // while five or more addresses are held.
            if(macAddresses.size() >= 5){
                // with at least 5 scanned addresses, try to determine the location
                determineLocation();
            }

            // Once a floor is chosen, every accepted record triggers another load of that floor.
            boolean shouldLoad = currentFloorId != -1; // have a set floorId
            if(shouldLoad){
                int _floorId = currentFloorId;
                floorClient.loadLocation(_floorId, new MappedLocationListener(this));
            }
        }

        // Too few addresses to decide on and no floor to load: this frame brings nothing new.
        if (macAddresses.size() < 5 && currentFloorId == -1 && resolveCallback != null) {
            resolveCallback.noNewLocation();
        }
    }

    /*
     * We have enough mac addresses to determine location, so lets query the node cache and start there
     */
    private void determineLocation() {
        // Skipped while a remote fetch is outstanding; a successful fetch calls this again.
        if(fetchInProgress.get()){
            return;
        }

        Set<String> macs = macAddresses;
        synchronized (macs) {
            Log.d("ML","Attempting to determine location");
            SignalVotes votes = new SignalVotes();
            MacConfigFetcher fetcher = new MacConfigFetcher();

            // determine which floor all of the addresses could belong to
            for (String mac : macs) {

                // already a hit in the local cache
                if(macToFloorId.containsKey(mac)){
                    votes.recordVote(mac);
                    continue;
                }

                // check the local cache again
                MappedLocationData localFloorConfig = localConfigStore.findNodeConfigsByMac(mac);
                boolean hasKnownConfig = false;

                // record the floor of every known node, then check whether any were found
                for (AccessPoint node : localFloorConfig.getNodes()) {
                    // Every node in the returned config is mapped, not just the queried address,
                    // so other addresses on that floor are found in the cache on later passes.
                    macToFloorId.put(node.getMacAddress(), localFloorConfig.getMlId());
                }
                hasKnownConfig = localFloorConfig.getNodes().length > 0;

                if(hasKnownConfig){
                    // record a vote and move on
                    votes.recordVote(mac);
                } else{
                    // no known config for this mac address
                    fetcher.addMac(mac);
                }
            }

            // do we have enough common macAddresses to extrapolate?
            int winningFloor = votes.getWinningFloor();
            // A result of -1 means no floor had a majority. Floor ids of 0 or below can never win.
            if(winningFloor > 0){
                // look up the configs for all mac addresses on the winning floor
                currentFloorId = winningFloor;

                // reset the collected mac addresses
                macAddresses.clear();

                int _floorId = currentFloorId;
                floorClient.loadLocation(_floorId, new MappedLocationListener(this));

            } else {
                // fetch the configs of the unknown mac addresses
                fetcher.fetchConfigs();
            }
        }
    }

    /**
     * Counts, per floor, the collected addresses known to belong to it.
     */
    class SignalVotes {
        Map<Integer,Integer> votesByFloor;


        SignalVotes(){
            votesByFloor = new HashMap<>();
        }

        public int getWinningFloor(){
            // The threshold counts all collected addresses, including unknown ones. With 7
            // addresses the threshold is 3, so a floor needs 4 votes.
            int threshold = macAddresses.size() / 2;
            Set<Integer> floorIds = votesByFloor.keySet();
            for(Integer floorId : floorIds){
                int votes = votesByFloor.get(floorId);
                // Strictly more than half, so at most one floor can pass.
                if(votes > threshold){
                    return floorId;
                }
            }
            return -1;
        }

        public void recordVote(String mac){
            Integer floorId = macToFloorId.get(mac);
            if(votesByFloor.containsKey(floorId)){
                Integer floorVotes = votesByFloor.get(floorId);
                votesByFloor.put(floorId, ++floorVotes);
            } else {
                votesByFloor.put(floorId, 1);
            }
        }
    }

    /**
     * Gathers addresses with no local config and requests them in one remote call.
     */
    class MacConfigFetcher{
        private List<String> macs;

        MacConfigFetcher(){
            macs = new LinkedList<>();
        }

        public boolean addMac(String mac){
            return macs.add(mac);
        }

        public void fetchConfigs() {
            boolean macsExist = macs.size() > 0;
            if (macsExist) {
                // go fetch from remote
                boolean canSetInProgress = fetchInProgress.compareAndSet(false, true);
                if (canSetInProgress) {
                    fetchInProgress.set(true);

                    remoteConfigClient.loadNodeConfigs(macs, new RemoteListCallback<MappedLocationData>() {
                        @Override
                        public void onCallback(List<MappedLocationData> value) {
                            // Cleared before the retry below, otherwise determineLocation would
                            // return immediately.
                            fetchInProgress.set(false);

                            if (!value.isEmpty()) {
                                // we received new data, so we'll try again
                                Log.d("MappedLocationListener", "Fetched non-empty configs from input MAC addresses . Attempting to determine location ... ");
                                determineLocation();
                            } else {
                                Log.d("MappedLocationListener", "Fetched empty configs from input MAC addresses.");
                                if(resolveCallback != null){
                                    // Reports that the fetch found nothing for the unknown
                                    // addresses.
                                    resolveCallback.noNewLocation();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            Log.e("MappedLocationListener", String.valueOf(ex.getMessage()));
                            fetchInProgress.set(false);
                            if (resolveCallback != null) {
                                resolveCallback.noNewLocation();
                            }
                        }
                    });
                }
            } else if (resolveCallback != null) {
                // Every address is known, but no floor holds most of them.
                resolveCallback.noNewLocation();
            }
        }


    }
}
