package com.seltenix.vpn111.ProxyModule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

import shadows.ShadowVpnServiceBuilder;

/**
 * The host example: React Native's and Android's part around the module, and no more. See the
 * README for the command that starts it and its -D inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String packageName : list("installed")) {
            JsHost.installApp(app, packageName, "/data/app/" + packageName + "/base.apk",
                    new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        }
        ShadowVpnService.setPrepareResult(Boolean.getBoolean("granted") ? null : new Intent("android.net.vpn.PREPARE"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsHost js = new JsHost(app, true);
        js.onHostResume(activity);
        ProxyModule module = js.module();

        module.addListener("proxyStatusChanged");
        module.addListener("proxyPermissionChanged");
        module.checkVPNPermission(args -> print("checkVPNPermission", args));
        module.checkProfile(true, args -> print("checkProfile", args));
        JsHost.Result apps = new JsHost.Result();
        module.getInstalledApps(apps);
        if (apps.value == null) {
            System.out.println("getInstalledApps rejected: " + apps.code + " " + apps.cause);
        } else {
            ReadableArray array = (ReadableArray) apps.value;
            for (int i = 0; i < array.size(); i++) {
                ReadableMap map = array.getMap(i);
                System.out.println("app " + map.getString("packageName") + " \"" + map.getString("appName") + "\" "
                        + map.getString("versionName") + ", icon of " + map.getString("icon").length() + " characters");
            }
        }
        module.checkVPNStatus(args -> print("checkVPNStatus", args));
        module.startVPNService(System.getProperty("proxyHost"), Integer.parseInt(System.getProperty("proxyPort", "0")),
                System.getProperty("username"), System.getProperty("password"), System.getProperty("dns"),
                JavaOnlyArray.from(Arrays.asList(list("appList"))), System.getProperty("appListType"));

        Intent consent = shadowOf(activity).getNextStartedActivity();
        if (consent != null) {
            System.out.println("consent request: " + consent.getAction());
            return;
        }
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            System.out.println("no service started");
            return;
        }
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, start).create().startCommand(0, 1);
        System.out.println("worker: " + js.awaitStatus());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.latest();
        System.out.println("tun: address " + tun.address + ", mtu " + tun.mtu + ", session " + tun.session
                + ", dns " + tun.dnsServers + ", allowed " + tun.allowedApps + ", disallowed " + tun.disallowedApps);
        System.out.println("tun routes: " + tun.routes);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        if (notification != null) {
            System.out.println("notification on " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(111);
        if (tun.tun != null) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(connectivity).addNetwork(vpn, null);
            shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities);
            module.checkVPNStatus(args -> print("checkVPNStatus", args));
        }

        module.stopVPNService();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        shadowOf(connectivity).removeNetwork(vpn);
        module.checkVPNStatus(args -> print("checkVPNStatus", args));
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void print(String method, Object[] args) {
        System.out.println(method + " -> " + Arrays.toString(args));
    }
}
