package com.beldario.appid1849.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.ads.AppPromoHelper;
import com.beldario.appid1849.callbacks.NavigationCallback;
import com.beldario.appid1849.callbacks.PlayerCallback;
import com.beldario.appid1849.callbacks.TrackingCallback;
import com.beldario.appid1849.fragment.CatalogFragment;
import com.beldario.appid1849.fragment.GetDirectionFragment;
import com.beldario.appid1849.fragment.NavigatorFragment;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.map_module.FavoriteListActivity;
import com.beldario.appid1849.map_module.GHAsyncTask;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.Parameters;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import org.oscim.core.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Directions and turn-by-turn navigation on the map screen: the GetDirectionFragment panel
 * (PlayerCallback), the NavigatorFragment (NavigationCallback), the GraphHopper graph beside the
 * offline map, spoken prompts and location updates. The callback names are the fragments' own;
 * their meaning here is given at each method.
 */
public abstract class DirectionsActivity extends UserPointActivity implements PlayerCallback, NavigationCallback {

    protected static final int RC_FAVORITE_FROM = 302;
    protected static final int RC_FAVORITE_TO = 303;
    /** A fix farther than this from the route counts as off the route (the fragment's own "near" radius). */
    private static final double ROUTE_TOLERANCE_METERS = 75;

    protected CallbackHolder callbackHolder = new CallbackHolder();
    protected InterstitialLimiter interstitialLimiter = new InterstitialLimiter();
    /** Which end (true = From) a picker (history, favorites) fills through onLocation. */
    protected boolean pendingIsFrom = true;

    private GHPoint fromPoint;
    private GHPoint toPoint;
    private String fromLabel = "";
    private String toLabel = "";
    private GraphHopper hopper;
    private InstructionList instructions;
    private boolean routing = false;
    private boolean voiceMuted = false;
    private TextToSpeech tts;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            location = fix;
            NavigatorFragment navigator = (NavigatorFragment) fragmentManager.findFragmentByTag("navigator");
            if (navigator != null) {
                navigator.onLocationChanged(fix);
            }
        }
    };

    /** Hands the TrackingCallback to the billing helper, whose purchase results call it. */
    protected class CallbackHolder {
        public void setCallback(TrackingCallback callback) {
            mapDownloader.setListener(callback);
        }
    }

    /** Interstitials follow the same gate as the other ads: not premium and online. */
    protected static class InterstitialLimiter {
        public boolean canShow(Context context) {
            return new AppPromoHelper().shouldShowAds(context);
        }
    }

    public abstract void showInterstitial();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("DirectionsActivity", "tts status: " + status);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // requestLocationUpdates throws for a provider the device lacks
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 1000, 1, locationListener);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
        if (hopper != null) {
            hopper.close();
        }
    }

    /**
     * Also loads the routing graph from the map's own folder (the name-gh folder). Runs during
     * MapBaseActivity.onCreate, before this class's onCreate body.
     */
    @Override
    public void openMapFile(String mapFilePath) {
        super.openMapFile(mapFilePath);
        if (hopper != null) {
            hopper.close();
            hopper = null;
        }
        final String graphFolder = new File(mapFilePath).getParent();
        new GHAsyncTask<Void, Void, GraphHopper>() {
            @Override
            protected GraphHopper saveDoInBackground(Void... params) throws Exception {
                GraphHopper graph = new GraphHopper().forMobile();
                if (!graph.load(graphFolder)) {
                    throw new IllegalStateException("No routing graph in " + graphFolder);
                }
                return graph;
            }

            @Override
            protected void onPostExecute(GraphHopper graph) {
                if (hasError()) {
                    Log.d("DirectionsActivity", "graph: " + getErrorMessage());
                    hopper = null;
                    Toast.makeText(DirectionsActivity.this, "Error. Routing is not available.", Toast.LENGTH_LONG).show();
                } else {
                    hopper = graph;
                }
            }
        }.execute();
    }

    /** Shows the directions panel with the ends chosen so far. */
    protected void openDirections() {
        GetDirectionFragment fragment = new GetDirectionFragment();
        fragment.setBackgroundColor(backgroundColor);
        fragment.setFromText(fromLabel);
        fragment.setToText(toLabel);
        if (fromPoint != null && toPoint != null) {
            fragment.setLoadHistory(false);
        }
        fragmentManager.beginTransaction().add(R.id.map_frame_container, fragment, "directions").commit();
    }

    /** Sets the end chosen by pendingIsFrom (a history, favorite or search point). */
    @Override
    public void onLocation(double latitude, double longitude, String address) {
        setEnd(pendingIsFrom, latitude, longitude, address);
    }

    private void setEnd(boolean isFrom, double latitude, double longitude, String label) {
        if (isFrom) {
            fromPoint = new GHPoint(latitude, longitude);
            fromLabel = label;
        } else {
            toPoint = new GHPoint(latitude, longitude);
            toLabel = label;
        }
        showLabels(isFrom, !isFrom);
    }

    /** Pushes only the ends that changed: an empty label would blank the other button. */
    private void showLabels(boolean from, boolean to) {
        GetDirectionFragment fragment = (GetDirectionFragment) fragmentManager.findFragmentByTag("directions");
        if (fragment != null && from) {
            fragment.setFromLabel(fromLabel);
        }
        if (fragment != null && to) {
            fragment.setToLabel(toLabel);
        }
    }

    /**
     * "My location" as the From (true) or To (false) end. Also the navigator's re-route step.
     * Never calls Activity.setVisible, which would hide the window.
     */
    @Override
    public void setVisible(boolean isFrom) {
        if (location != null) {
            setEnd(isFrom, location.getLatitude(), location.getLongitude(), getString(R.string.my_location));
        } else {
            Toast.makeText(this, "Error. Location is empty.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Picks an end from the search history (answer: SearchGlActivity.logEvent -> onLocation). */
    @Override
    public void setPlaying(boolean isFrom) {
        pendingIsFrom = isFrom;
        CatalogFragment catalog = CatalogFragment.newInstance();
        catalog.setServerMode(true);
        catalog.setRouteFlag(isFrom);
        fragmentManager.beginTransaction().add(R.id.map_frame_container, catalog, "catalog").commit();
    }

    /** Picks an end from the favorites (answer: onActivityResult with RC_FAVORITE_FROM/TO). */
    @Override
    public void setEnabled(boolean isFrom) {
        pendingIsFrom = isFrom;
        startActivityForResult(new Intent(this, FavoriteListActivity.class), isFrom ? RC_FAVORITE_FROM : RC_FAVORITE_TO);
    }

    /** Swaps From and To. */
    @Override
    public void swapEnds() {
        GHPoint point = fromPoint;
        fromPoint = toPoint;
        toPoint = point;
        String text = fromLabel;
        fromLabel = toLabel;
        toLabel = text;
        showLabels(true, true);
    }

    /** The point sheet closed: nothing to do. */
    @Override
    public void onDrawerClosed() {
    }

    /** The panel opened without both ends: From falls back to my location when there is a fix. */
    @Override
    public void skipTrack() {
        if (fromPoint == null && location != null) {
            setVisible(true);
        }
    }

    /** The To end is kept in toPoint and already shown through setToText. */
    @Override
    public void stopAudio() {
    }

    /** The panel has slid out. */
    @Override
    public void closeDirections() {
        Fragment fragment = fragmentManager.findFragmentByTag("directions");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /** Builds the route; true means it could not start (the panel stays open). */
    @Override
    public boolean isActive() {
        String problem = hopper == null ? "Error. Routing is not available."
                : fromPoint == null || toPoint == null ? "Error. Choose both points."
                : routing ? "The route is being built." : null;
        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!canUseOfflineMap(getString(R.string.offline_routing), 1)) {
            return true;
        }
        routing = true;
        final GraphHopper graph = hopper;
        final GHRequest request = new GHRequest(fromPoint, toPoint)
                .setVehicle(Prefs.isRoteTypeFoot() ? "foot" : "car")
                .setLocale(Locale.getDefault());
        request.getHints().put(Parameters.Routing.INSTRUCTIONS, true);
        new GHAsyncTask<Void, Void, PathWrapper>() {
            @Override
            protected PathWrapper saveDoInBackground(Void... params) throws Exception {
                GHResponse response = graph.route(request);
                if (response.hasErrors()) {
                    throw new IllegalStateException(response.getErrors().toString());
                }
                return response.getBest();
            }

            @Override
            protected void onPostExecute(PathWrapper best) {
                routing = false;
                if (hasError()) {
                    Toast.makeText(DirectionsActivity.this, "Error. " + getErrorMessage(), Toast.LENGTH_LONG).show();
                } else {
                    showRoute(best);
                }
            }
        }.execute();
        return false;
    }

    private void showRoute(PathWrapper best) {
        instructions = best.getInstructions();
        PointList points = best.getPoints();
        List<GeoPoint> line = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            line.add(new GeoPoint(points.getLat(i), points.getLon(i)));
        }
        mapDataController.showRoute(line);

        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment old = fragmentManager.findFragmentByTag("navigator");
        if (old != null) {
            transaction.remove(old);
        }
        transaction.add(R.id.map_main, NavigatorFragment.newInstance(best.getDistance() / 1000, backgroundColor, statusBarHeight), "navigator")
                .commitAllowingStateLoss();
        showTriesLeft();
        showInterstitial();
    }

    /** Ends the navigation; the route ends are kept. */
    @Override
    public void recalculate() {
        Fragment fragment = fragmentManager.findFragmentByTag("navigator");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        mapDataController.hideRoute();
        instructions = null;
        routing = false;
    }

    @Override
    public InstructionList getInstructions() {
        return instructions;
    }

    /** Still on the route? */
    @Override
    public boolean acceptLocation(Location fix) {
        return instructions != null && instructions.find(fix.getLatitude(), fix.getLongitude(), ROUTE_TOLERANCE_METERS) != null;
    }

    @Override
    public void announce(String msg) {
        if (!voiceMuted && tts != null) {
            tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "navigator");
        }
    }

    @Override
    public void setMuteVoice(boolean muted) {
        voiceMuted = muted;
    }

    @Override
    public void setMuted(boolean muted) {
        voiceMuted = muted;
    }

    @Override
    public Location getLastLocation() {
        return location;
    }
}
