/*
 * Connects JavaScript calls to the VPN service. It checks and requests the system VPN consent,
 * starts ProxyService with the proxy, DNS and app-list settings as intent extras, and stops it
 * with a stop action. Status goes back to JavaScript as two device events. They are emitted
 * through a static context, so ProxyService can call the static senders without holding a module.
 * It also lists installed apps with base64 PNG icons.
 */
package com.seltenix.vpn111.ProxyModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyModule extends ReactContextBaseJavaModule {

    /**
     * These are the event names JavaScript subscribes to. addListener records subscriptions only
     * for these two names, and the static senders emit on them.
     */
    private static final String VPN_STATUS_CHANGED_EVENT = "proxyStatusChanged";
    private static final String PERMISSION_CHANGED_EVENT = "proxyPermissionChanged";


    private final ReactApplicationContext mContext;
    /**
     * Holds the context passed to the most recent constructor call. The static senders use it, and
     * while it is null every event is dropped without an error.
     */
    private static ReactApplicationContext appContext;
    /**
     * Gets one emitter entry per addListener call for a known event name, and removeListeners
     * trims it from the front. Emitting never reads this list; each send fetches the emitter
     * again.
     */
    private final CopyOnWriteArrayList<DeviceEventManagerModule.RCTDeviceEventEmitter> listeners = new CopyOnWriteArrayList<>();

    @SuppressLint("StaticFieldLeak")
    private static ProxyModule instance;

    /**
     * Each construction overwrites appContext, so the module built last decides where events sent
     * from ProxyService are delivered.
     */
    ProxyModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
        appContext = context;
    }

    /**
     * Returns the first module created. Later calls ignore their context argument, so a new
     * context does not replace the held instance.
     */
    public static synchronized ProxyModule getInstance(ReactApplicationContext context) {
        if (instance == null) {
            instance = new ProxyModule(context);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "ProxyModule";
    }

    /**
     * When VpnService.prepare returns null, the user has already consented and the service starts
     * at once. Otherwise this call only launches the consent screen from the current activity and
     * does not start the service.
     */
    @ReactMethod
    public void startVPNService(String proxyHost, int proxyPort, String username, String password, String dns, ReadableArray appList, String appListType) {
        Log.d("ProxyModule", "Kullanıcı izni kontrolü ve başlatma");
        List<String> selectedApps = new ArrayList<>();
        // Copies the JavaScript array into a Java list so it can travel as an intent extra.
        for (int i = 0; i < appList.size(); i++) {
            selectedApps.add(appList.getString(i));
        }

        Intent intent = VpnService.prepare(mContext);
        if (intent == null) {
            sendPermissionStatusChangeEvent(true);
            Log.d("ProxyModule", "İzin zaten verilmişse doğrudan VPN servisini başlat");
            startService(proxyHost, proxyPort, username, password, dns, selectedApps, appListType);
        } else {
            Log.d("ProxyModule", "Kullanıcıdan izin talep et");
            if (getCurrentActivity() != null) {  // Kontrol et aktivite mevcutsa istekte bulun
                // The event reports true as soon as the consent screen opens, before the user has
                // answered it.
                sendPermissionStatusChangeEvent(true);
                getCurrentActivity().startActivityForResult(intent, 0);
            } else {
                // Without an activity no consent screen can be shown, so the event reports false
                // and nothing is started.
                sendPermissionStatusChangeEvent(false);
                Log.e("ProxyModule", "Current activity is null. Cannot request VPN permission.");
            }
        }
    }

    /**
     * Sends the stop action through startService rather than stopService, so
     * ProxyService.onStartCommand runs its own teardown. "disconnecting" is emitted here, and
     * "disconnected" follows from the service's onDestroy.
     */
    @ReactMethod
    public void stopVPNService() {
        Intent serviceIntent = new Intent(mContext, ProxyService.class);
        serviceIntent.setAction(ProxyService.ACTION_STOP_SERVICE);
        mContext.startService(serviceIntent);
        Log.d("ProxyModule", "Stopping VPN service...");
        sendVPNStatusChangeEvent("disconnecting");
    }

    /**
     * The answer comes from isVPNActive, so it reflects whether any VPN network exists, not
     * whether this module started one.
     */
    @ReactMethod
    public void checkVPNStatus(Callback successCallback) {
        boolean isActive = isVPNActive(mContext);
        successCallback.invoke(isActive ? "connected" : "disconnected");
    }

    /**
     * Only reads consent and never opens the consent screen. The result is both emitted as an
     * event and passed to the callback.
     */
    @ReactMethod
    public void checkVPNPermission(Callback successCallback) {
        boolean permission = false;
        Intent intent = VpnService.prepare(mContext);
        if (intent == null) {
            permission = true;
        }
        sendPermissionStatusChangeEvent(permission);
        successCallback.invoke(permission);
    }


    /**
     * The callback takes (error, result): (null, "success") when the calls succeed, or (message,
     * null) when anything throws. Events for the current consent and connection state go out
     * before any consent screen is requested. When consent is missing, a null skipAskForPermission
     * fails on unboxing and ends in the error callback.
     */
    @ReactMethod
    public void checkProfile(Boolean skipAskForPermission, Callback successCallback) {
        try {
            Intent permissionIntent = VpnService.prepare(mContext);

            boolean hasPermission = permissionIntent == null;
            boolean isActive = isVPNActive(mContext);
            sendPermissionStatusChangeEvent(hasPermission);
            sendVPNStatusChangeEvent(isActive ? "connected" : "disconnected");

            if (permissionIntent != null && !skipAskForPermission) {
                if (getCurrentActivity() != null) {
                    // As in startVPNService, listeners can see false and then true within this one
                    // call.
                    sendPermissionStatusChangeEvent(true);
                    getCurrentActivity().startActivityForResult(permissionIntent, 0);
                } else {
                    sendPermissionStatusChangeEvent(false);
                    Log.e("ProxyModule", "Current activity is null. Cannot request VPN permission.");
                }
            }

            successCallback.invoke(null, "success");
        } catch (Exception e) {
            Log.e("ProxyModule", "Error occurred in prepareDNS method", e);
            successCallback.invoke("Error in prepareDNS: " + e.getMessage(), null);
        }
    }

    /**
     * Resolves an array of maps holding packageName, versionName, appName and a base64 icon. Any
     * exception, including one from icon encoding, rejects the whole promise instead of skipping
     * that app.
     */
    @ReactMethod
    public void getInstalledApps(Promise promise) {
        try {
            PackageManager pm = getReactApplicationContext().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            WritableArray appsArray = Arguments.createArray();

            String ownPackageName = getReactApplicationContext().getPackageName();

            // Öncelikle kullanıcı tarafından yüklenmiş uygulamaları filtrele
            for (PackageInfo packageInfo : packages) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;

                // Uygulamanın kendisini veya sistem uygulamalarını dahil etme
                if (appInfo != null && !packageInfo.packageName.equals(ownPackageName) && appInfo.sourceDir.startsWith("/data/app")) {
                    WritableMap appMap = Arguments.createMap();
                    appMap.putString("packageName", packageInfo.packageName);
                    appMap.putString("versionName", packageInfo.versionName);
                    String appName = pm.getApplicationLabel(appInfo).toString();
                    appMap.putString("appName", appName);

                    Drawable icon = pm.getApplicationIcon(appInfo);
                    String iconBase64 = encodeIconToBase64(icon);
                    appMap.putString("icon", iconBase64);

                    appsArray.pushMap(appMap);
                }
            }

            // Eğer hiç uygulama yoksa, tüm yüklü uygulamaları ekle (sistem uygulamaları dahil)
            if (appsArray.size() == 0) {
                for (PackageInfo packageInfo : packages) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;

                    // Uygulamanın kendisini dahil etme
                    if (appInfo != null && !packageInfo.packageName.equals(ownPackageName)) {
                        WritableMap appMap = Arguments.createMap();
                        appMap.putString("packageName", packageInfo.packageName);
                        appMap.putString("versionName", packageInfo.versionName);
                        String appName = pm.getApplicationLabel(appInfo).toString();
                        appMap.putString("appName", appName);

                        Drawable icon = pm.getApplicationIcon(appInfo);
                        String iconBase64 = encodeIconToBase64(icon);
                        appMap.putString("icon", iconBase64);

                        appsArray.pushMap(appMap);
                    }
                }
            }

            // Resolves an empty array when the only visible package is this app itself.
            promise.resolve(appsArray);
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    /**
     * A BitmapDrawable reuses its own bitmap. Any other drawable, such as a vector or adaptive
     * icon, is drawn into a new ARGB_8888 bitmap at its intrinsic size. A drawable that reports no
     * intrinsic size (-1) makes createBitmap throw.
     */
    private String encodeIconToBase64(Drawable icon) {
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] iconBytes = outputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, and the string reaches JavaScript
        // with them.
        return Base64.encodeToString(iconBytes, Base64.DEFAULT);
    }

    private Bitmap createAdaptiveIconBitmap(AdaptiveIconDrawable adaptiveIconDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(adaptiveIconDrawable.getIntrinsicWidth(), adaptiveIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        adaptiveIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        adaptiveIconDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * The extra keys must match the getXxxExtra keys in ProxyService.onStartCommand. A renamed key
     * arrives there as null, or as 0 for proxyPort. The list is copied into an ArrayList, the type
     * the service reads back with getStringArrayListExtra.
     */
    private void startService(String proxyHost, int proxyPort, String username, String password, String dns, List<String> appList, String appListType) {
        Log.d("ProxyModule", "Prepare VPN service...");
        Intent serviceIntent = new Intent(mContext, ProxyService.class);
        serviceIntent.putExtra("username", username);
        serviceIntent.putExtra("password", password);
        serviceIntent.putExtra("proxyHost", proxyHost);
        serviceIntent.putExtra("proxyPort", proxyPort);
        serviceIntent.putExtra("dns", dns);
        serviceIntent.putExtra("selectedAppList", new ArrayList<>(appList));
        serviceIntent.putExtra("appListType", appListType);
        Log.d("ProxyModule", "Starting VPN service...");
        mContext.startService(serviceIntent);
    }

    /**
     * React Native calls addListener and removeListeners for event subscriptions. Names other than
     * the two status events are ignored.
     */
    @ReactMethod
    public void addListener(String eventName) {
        if (eventName.equals(VPN_STATUS_CHANGED_EVENT) || eventName.equals(PERMISSION_CHANGED_EVENT)) {
            listeners.add(appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class));
        }

    }

    /**
     * Removes up to count entries from the front and stops once the list is empty, so a count
     * larger than the list does no harm.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        for (int i = 0; i < count; i++) {
            if (listeners.isEmpty()) {
                break;
            }
            listeners.remove(0);
        }
    }

    /**
     * It is static so ProxyService can call it. A failure while fetching or emitting, such as a
     * torn-down JavaScript context, is printed and swallowed, so it never reaches the service
     * thread.
     */
    public static void sendVPNStatusChangeEvent(String event) {
        try {
            if (appContext != null) {
                appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(VPN_STATUS_CHANGED_EVENT, event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same path as sendVPNStatusChangeEvent, but carries a Boolean payload on the
     * permission event.
     */
    public static void sendPermissionStatusChangeEvent(Boolean event) {
        try {
            if (appContext != null) {
                appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(PERMISSION_CHANGED_EVENT, event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every network and returns true on the first one with VPN transport, so a VPN from
     * another app also counts. Networks whose capabilities come back null are skipped.
     */
    public boolean isVPNActive(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }

}
