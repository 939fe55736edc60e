package com.solmenix.mapping;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.service.SirlLocationEngineService;
import com.solmenix.core.models.MappedLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the SIRL SDK the way the plugin does with a store id and test mode: a resolver that enters the stand-in
 * store, and a location engine whose positions the test hands in; the server is the stand-in.
 */
public final class SirlTestSupport {
    public static final class TestEngine extends SirlLocationEngine {
        @Override
        public String getEngineVersion() {
            return "Test engine";
        }

        @Override
        public void initializeForMappedLocation(MappedLocation ml) {
        }

        @Override
        public void startPolling() {
            mPolling = true;
        }

        @Override
        public void stopPolling() {
            mPolling = false;
        }

        public void feed(double x, double y) {
            update(new Location(x, y, 1.2));
            idle();
        }
    }

    private SirlTestSupport() {
    }

    public static TestEngine startSirl(StubServer server) throws Exception {
        return startSirl(server, 1);
    }

    /** Starts the SDK in the stand-in store with this mapped location id. */
    public static TestEngine startSirl(StubServer server, int mlId) throws Exception {
        // Each test has its own application: the SDK singletons that keep a context start again with it.
        for (String singleton : new String[]{"com.solmenix.core.SirlPipsManager", "com.solmenix.retail.SirlRetailWrapper",
                "com.solmenix.retail.models.internal.RetailCacheHelper"}) {
            Field instance = Class.forName(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SirlLocationEngineService service = Robolectric.buildService(SirlLocationEngineService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SirlLocationEngineService.class),
                service.onBind(new Intent(app, SirlLocationEngineService.class)));
        TestEngine engine = new TestEngine();
        // as the plugin makes it from its store id
        final MappedLocation store = new MappedLocation(-1, -1, -1, -1, mlId, mlId);
        final MappedLocationResolver resolver = new MappedLocationResolver(app) {
            @Override
            public void determineMappedLocation(MappedLocationResolveCallback callback) {
                callback.enteredLocation(store);
            }
        };
        LocationProviderConfig locationConfig = new LocationProviderConfig.Builder(app)
                .enableAutoTripStartStop(false)
                .useMappedLocationResolver(resolver)
                .useLocationEngine(engine)
                .useLocationFilters(new LocationFilters.Builder().shouldLockToRegion(false).shouldPredict(false).build())
                .build();
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(app)
                .setServerUrl(server.url() + "/sirl").setLocationConfig(locationConfig));
        manager.startLocationUpdates();
        // what the resolver's periodic alarm leads to: it determines the store and enters it
        resolver.determineMappedLocation(resolver);
        idle();
        return engine;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or 5 s have passed. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
