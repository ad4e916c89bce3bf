/*
 * Stand-in for the AMap location SDK (com.amap.api.location) written for this project, over the
 * platform LocationManager and Geocoder.
 * startLocation() works in the calling thread and hands ONE AMapLocation to the listener before it
 * returns (call it off the main thread: the Geocoder may block):
 *  - no ACCESS_FINE/COARSE_LOCATION permission: error ERROR_CODE_FAILURE_LOCATION_PERMISSION;
 *  - the fix is the newest getLastKnownLocation of the mode's providers (Hight_Accuracy: gps, network,
 *    passive; Battery_Saving: network, passive; Device_Sensors: gps); mock fixes are skipped unless
 *    mockEnable;
 *  - without one, off the main thread, it waits up to httpTimeOut ms for a fresh fix from the enabled
 *    providers (on the main thread it does not wait);
 *  - still none: the last good result when locationCacheEnable, else
 *    an error (ERROR_CODE_FAILURE_NOWIFIANDAP when no provider is enabled, ERROR_CODE_FAILURE_SIMULATION_LOCATION
 *    when only mock fixes were found, else ERROR_CODE_FAILURE_LOCATION);
 *  - with needAddress, province and city come
 *    from getGeocoder(context).getFromLocation(lat, lon, 1) (city: locality, else subAdminArea, else
 *    adminArea); a failed lookup leaves them "". getGeocoder is the one Geocoder of the application
 *    (a Robolectric test gives it results with shadowOf(AMapLocationClient.getGeocoder(app)).setFromLocation(..)).
 * The "last good result" is kept per application context.
 * stopLocation() ends a wait (no result is delivered after it); onDestroy() also drops the listener.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AMapLocationClient {
    private static AMapLocation lastGood;
    private static Context lastGoodOwner;
    private static Geocoder geocoder;
    private static Context geocoderOwner;

    private final Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile AMapLocationListener listener;
    private volatile boolean started;
    private volatile CountDownLatch waiting;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public AMapLocation getLastKnownLocation() {
        AMapLocation cached = cached(context);
        return cached == null ? null : copyOf(cached);
    }

    /** The Geocoder used for addresses: one per application context. */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (geocoder == null || geocoderOwner != app) {
            geocoder = new Geocoder(app, Locale.getDefault());
            geocoderOwner = app;
        }
        return geocoder;
    }

    private static synchronized AMapLocation cached(Context app) {
        return lastGoodOwner == app ? lastGood : null;
    }

    private static synchronized void remember(Context app, AMapLocation location) {
        lastGood = location;
        lastGoodOwner = app;
    }

    public void startLocation() {
        started = true;
        AMapLocation result = locate();
        AMapLocationListener l = listener;
        if (started && l != null) {
            started = false;
            l.onLocationChanged(result);
        }
    }

    public void stopLocation() {
        started = false;
        CountDownLatch w = waiting;
        if (w != null) {
            w.countDown();
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位服务不可用");
        }
        List<String> providers = providers();
        Location fix = null;
        boolean mockSkipped = false;
        for (String p : providers) {
            Location l;
            try {
                l = lm.getLastKnownLocation(p);
            } catch (RuntimeException e) {
                continue;
            }
            if (l == null) {
                continue;
            }
            if (!option.isMockEnable() && isMock(l)) {
                mockSkipped = true;
                continue;
            }
            if (fix == null || l.getTime() > fix.getTime()
                    || (l.getTime() == fix.getTime() && l.getAccuracy() < fix.getAccuracy())) {
                fix = l;
            }
        }
        List<String> enabled = new ArrayList<>();
        for (String p : providers) {
            try {
                if (lm.isProviderEnabled(p)) {
                    enabled.add(p);
                }
            } catch (RuntimeException ignored) {
                // unknown provider
            }
        }
        if (fix == null && !enabled.isEmpty() && Looper.myLooper() != Looper.getMainLooper()) {
            fix = waitForFix(lm, enabled);
        }
        if (fix == null) {
            AMapLocation cached = cached(context);
            if (option.isLocationCacheEnable() && cached != null) {
                return copyOf(cached);
            }
            if (enabled.isEmpty()) {
                return error(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "定位失败：没有可用的定位方式");
            }
            if (mockSkipped) {
                return error(AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION, "定位失败：模拟位置不可用");
            }
            return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位失败：没有获取到位置");
        }
        AMapLocation result = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            fillAddress(result);
        }
        remember(context, copyOf(result));
        return result;
    }

    private Location waitForFix(LocationManager lm, List<String> enabled) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Location> got = new AtomicReference<>();
        LocationListener ll = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (option.isMockEnable() || !isMock(location)) {
                    got.compareAndSet(null, location);
                    latch.countDown();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        HandlerThread thread = new HandlerThread("AMapLocationClient");
        thread.start();
        waiting = latch;
        try {
            for (String p : enabled) {
                lm.requestLocationUpdates(p, 0L, 0f, ll, thread.getLooper());
            }
            latch.await(option.getHttpTimeOut(), TimeUnit.MILLISECONDS);
        } catch (RuntimeException | InterruptedException ignored) {
            // no permission for that provider, or interrupted: no fresh fix
        } finally {
            waiting = null;
            try {
                lm.removeUpdates(ll);
            } catch (RuntimeException ignored) {
                // nothing registered
            }
            thread.quitSafely();
        }
        return got.get();
    }

    private void fillAddress(AMapLocation loc) {
        List<Address> list;
        try {
            list = getGeocoder(context).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (Exception e) {
            return;
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        Address a = list.get(0);
        loc.setProvince(a.getAdminArea());
        loc.setCity(first(a.getLocality(), a.getSubAdminArea(), a.getAdminArea()));
    }

    private List<String> providers() {
        List<String> list = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            list.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            list.add(LocationManager.NETWORK_PROVIDER);
            list.add(LocationManager.PASSIVE_PROVIDER);
        }
        return list;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private static boolean isMock(Location l) {
        return l.isFromMockProvider();
    }

    private static String first(String... values) {
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
        }
        return "";
    }

    private static AMapLocation copyOf(AMapLocation src) {
        AMapLocation c = new AMapLocation(src);
        c.setProvince(src.getProvince());
        c.setCity(src.getCity());
        return c;
    }

    private static AMapLocation error(int code, String info) {
        AMapLocation l = new AMapLocation("");
        l.setErrorCode(code);
        l.setErrorInfo(info);
        return l;
    }
}
