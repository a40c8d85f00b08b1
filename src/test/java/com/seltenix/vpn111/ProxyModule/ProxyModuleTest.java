package com.seltenix.vpn111.ProxyModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JsHost js = new JsHost(app, false);
    private ProxyModule module;
    private final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        module = js.module();
    }

    private Activity resumeActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        js.onHostResume(activity);
        return activity;
    }

    @Test
    public void packageRegistersTheModuleUnderItsName() {
        List<NativeModule> modules = new ProxyPackage().createNativeModules(js);
        assertEquals(1, modules.size());
        assertEquals("ProxyModule", modules.get(0).getName());
        assertTrue(new ProxyPackage().createViewManagers(js).isEmpty());
    }

    @Test
    public void startWithConsentStartsTheServiceWithEveryExtra() {
        ShadowVpnService.setPrepareResult(null);
        module.startVPNService("proxy.example", 3128, "user", "pass", "1.1.1.1",
                JavaOnlyArray.of("org.example.browser", "org.example.mail"), "allow");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), intent.getComponent().getClassName());
        assertEquals("proxy.example", intent.getStringExtra("proxyHost"));
        assertEquals(3128, intent.getIntExtra("proxyPort", 0));
        assertEquals("user", intent.getStringExtra("username"));
        assertEquals("pass", intent.getStringExtra("password"));
        assertEquals("1.1.1.1", intent.getStringExtra("dns"));
        assertEquals(Arrays.asList("org.example.browser", "org.example.mail"), intent.getStringArrayListExtra("selectedAppList"));
        assertEquals("allow", intent.getStringExtra("appListType"));
        assertEquals(List.of("proxyPermissionChanged=true"), js.events);
    }

    @Test
    public void startWithoutConsentAsksThroughTheActivityOrReportsFalse() {
        module.startVPNService("h", 1, "u", "p", "", JavaOnlyArray.of(), "allow");
        assertEquals(List.of("proxyPermissionChanged=false"), js.events);

        Activity activity = resumeActivity();
        module.startVPNService("h", 1, "u", "p", "", JavaOnlyArray.of(), "allow");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("proxyPermissionChanged=true", js.events.get(1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statusIsConnectedOnlyWhileANetworkHasVpnTransport() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), null);
        module.checkVPNStatus(callbacks::add);

        Network vpn = ShadowNetwork.newInstance(8);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).addNetwork(vpn, null);
        shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities);
        module.checkVPNStatus(callbacks::add);

        assertArrayEquals(new Object[] {"disconnected"}, callbacks.get(0));
        assertArrayEquals(new Object[] {"connected"}, callbacks.get(1));
    }

    @Test
    public void permissionGoesToTheCallbackAndAsAnEvent() {
        module.checkVPNPermission(callbacks::add);
        ShadowVpnService.setPrepareResult(null);
        module.checkVPNPermission(callbacks::add);
        assertArrayEquals(new Object[] {false}, callbacks.get(0));
        assertArrayEquals(new Object[] {true}, callbacks.get(1));
        assertEquals(List.of("proxyPermissionChanged=false", "proxyPermissionChanged=true"), js.events);
    }

    @Test
    public void checkProfileAsksForConsentOnlyWhenNotGrantedAndNotSkipped() {
        Activity activity = resumeActivity();
        module.checkProfile(true, callbacks::add);
        assertEquals(List.of("proxyPermissionChanged=false", "proxyStatusChanged=disconnected"), js.events);
        assertNull(shadowOf(activity).getNextStartedActivity());

        module.checkProfile(false, callbacks::add);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("proxyPermissionChanged=true", js.events.get(4));

        ShadowVpnService.setPrepareResult(null);
        module.checkProfile(false, callbacks::add);
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (Object[] args : callbacks) {
            assertArrayEquals(new Object[] {null, "success"}, args);
        }
    }

    @Test
    public void installedAppsAreTheUserAppsButThisOneWithAPngIcon() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = "/data/app/own/base.apk";
        BitmapDrawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        JsHost.installApp(app, "org.example.browser", "/data/app/org.example.browser/base.apk", icon);
        JsHost.installApp(app, "com.android.settings", "/system/app/Settings/Settings.apk", icon);
        JsHost.Result result = new JsHost.Result();
        module.getInstalledApps(result);

        ReadableArray apps = (ReadableArray) result.value;
        assertEquals(1, apps.size());
        assertEquals("org.example.browser", apps.getMap(0).getString("packageName"));
        assertEquals("org.example.browser app", apps.getMap(0).getString("appName"));
        assertEquals("1.0", apps.getMap(0).getString("versionName"));
        byte[] png = Base64.decode(apps.getMap(0).getString("icon"), Base64.DEFAULT);
        assertEquals(48, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void withoutUserAppsEveryAppButThisOneIsListed() {
        JsHost.installApp(app, "com.android.settings", "/system/app/Settings/Settings.apk",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        JsHost.Result result = new JsHost.Result();
        module.getInstalledApps(result);
        ReadableArray apps = (ReadableArray) result.value;
        assertEquals(1, apps.size());
        assertEquals("com.android.settings", apps.getMap(0).getString("packageName"));
    }

    @Test
    public void anIconWithNoSizeRejects() {
        JsHost.installApp(app, "org.example.browser", "/data/app/org.example.browser/base.apk", new ColorDrawable(0xff0000ff));
        JsHost.Result result = new JsHost.Result();
        module.getInstalledApps(result);
        assertNull(result.value);
        assertEquals("Error", result.code);
        assertTrue(result.cause instanceof IllegalArgumentException);
    }

    @Test
    public void listenersAreAddedForTheTwoEventsAndRemovedByCount() throws Exception {
        Field field = ProxyModule.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(module);
        module.addListener("proxyStatusChanged");
        module.addListener("proxyPermissionChanged");
        module.addListener("somethingElse");
        assertEquals(2, listeners.size());
        module.removeListeners(1);
        assertEquals(1, listeners.size());
        module.removeListeners(5);
        assertTrue(listeners.isEmpty());
    }
}
