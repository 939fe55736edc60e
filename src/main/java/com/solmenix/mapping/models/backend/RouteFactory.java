package com.solmenix.mapping.models.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.listeners.BatchListener;
import com.solmenix.core.models.backend.RemoteFactory;
import com.solmenix.core.models.backend.SIRLRestAdapter;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.models.RoutingNode;
import com.solmenix.mapping.routeutils.RoutedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles obtaining route objects
 */

public class RouteFactory extends RemoteFactory {
    // Common routing service for API endpoint
    private RoutingService routingService;

    public interface StoreNodeCallback {
        void onCallback(List<RoutingNode> nodes);
    }

    public RouteFactory(Context context){
        super(context);
        initService(Common.getRestAdapter(context));
    }

    private void initService(SIRLRestAdapter restAdapter){
        routingService = restAdapter.get().create(RoutingService.class);
    }

    /**
     * @param mlID Mapped location ID.
     * @param destinationX Destination X coord on the map.
     * @param destinationY Destination Y coord on the map.
     * @param updateListener listener to return a ArrayList<RoutingNode> with the route
     */
    public void getRouteToLocation(int mlID, double currentX, double currentY, double destinationX, double destinationY, final BatchListener<RoutingNode> updateListener ) {
        // Locale.US keeps '.' as the decimal separator on any device locale, e.g. (3.456, 7.1)
        // gives "3.46, 7.10".
        String curAsPair = String.format(Locale.US, "%.2f, %.2f", currentX, currentY );
        // The current position is sent as a one-element array holding a quoted string, and the
        // destination as separate coordinates.
        Call<JsonArray> routeListCall = routingService.routeToNodes(mlID, "[\"" + curAsPair + "\"]", destinationX, destinationY, 1.2);
        routeListCall.enqueue(new RouteListCallback(updateListener));
    }

    /**
     * Requests a route through the given routed objects from the current location.
     */
    public void getRouteToLocations(int mlID, List<? extends RoutedObject> routedObjects, Point currentLocation, BatchListener<RoutingNode> routeListener){

        // Compile extra locations for the route.
        StringBuilder specifiedLocations = new StringBuilder();
        specifiedLocations.append("[");
        // Builds a nested array of pairs, e.g. objects at (1.5, 2) and (3, 4) give
        // "[[1.5,2.0],[3.0,4.0]]". An empty list gives "[]".
        for(int i =0; i< routedObjects.size(); i++){
            RoutedObject location = routedObjects.get(i);
            specifiedLocations.append("[" + location.getX() + "," + location.getY() + "]");
            if(i < routedObjects.size() -1 ) // if there are further locations.
                specifiedLocations.append(",");
        }
        specifiedLocations.append("]");

        // The current location goes in the coordinate arguments that getRouteToLocation fills with
        // the destination.
        Call<JsonArray> dataSearch =  routingService.routeToNodes(mlID, specifiedLocations.toString(), currentLocation.getX(), currentLocation.getY(), 1.2);
        dataSearch.enqueue(new RouteListCallback(routeListener));
    }

    /**
     * Passes the decoded nodes to the listener on success and null on failure, so callers must
     * tell null apart from an empty route.
     */
    public class RouteListCallback implements Callback<JsonArray> {

        private BatchListener<RoutingNode> listener;

        public RouteListCallback(BatchListener<RoutingNode> listener){
            this.listener = listener;
        }

        /**
         * If the request works this method will be fired.
         *
         * @param call     The instance of the REST client used.
         * @param response The response.
         */
        @Override
        public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
            Log.w("Loopback", response.toString());
            if (!response.isSuccessful() || response.body() == null) {
                // Null signals that no route could be obtained.
                listener.onUpdate(null);
                return;
            }
            ArrayList<RoutingNode> nodes = new ArrayList<>();
            // Each element must be a JSON object. Nodes keep the order of the response.
            for(int c = 0; c < response.body().size(); c++){
                JsonObject nodeData = response.body().get(c).getAsJsonObject();
                RoutingNode node = new Gson().fromJson(nodeData, RoutingNode.class);
                nodes.add(node);
            }
            listener.onUpdate(nodes);
        }

        /**
         * If the request fails to work this method will be fired.
         *
         * @param call The instance of the REST client used.
         * @param t    The error thrown.
         */
        @Override
        public void onFailure(Call<JsonArray> call, Throwable t) {
            Log.e("Loopback", "Unable to obtain route.", t);
            // Null signals that no route could be obtained.
            listener.onUpdate(null);
        }
    }
}
