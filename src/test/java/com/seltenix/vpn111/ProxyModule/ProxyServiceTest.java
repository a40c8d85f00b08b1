package com.seltenix.vpn111.ProxyModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    private static final String BROWSER = "org.example.browser";
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsHost js = new JsHost(app, false);
    private ProxyModule module;

    @Before
    public void setUp() throws Exception {
        module = js.module();
        ShadowVpnService.setPrepareResult(null);
        JsHost.installApp(app, BROWSER, "/data/app/" + BROWSER + "/base.apk", null);
    }

    /** The intent that startVPNService sends, as JS would call it. */
    private Intent startIntent(String dns, String appListType, String... apps) {
        module.startVPNService("proxy.example", 3128, "user", "pass", dns, JavaOnlyArray.of((Object[]) apps), appListType);
        js.events.clear();
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<ProxyService> run(Intent intent) throws InterruptedException {
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
        js.awaitStatus();
        return service;
    }

    @Test
    public void startBuildsTheTunnelAndHandsItToTheEngine() throws Exception {
        ServiceController<ProxyService> service = run(startIntent("1.1.1.1", "allow", BROWSER));
        assertEquals(List.of("proxyStatusChanged=connecting", "proxyPermissionChanged=true", "proxyStatusChanged=connected"), js.events);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.latest();
        assertEquals("10.0.0.2/24", tun.address);
        assertEquals(1500, tun.mtu);
        assertEquals("VPN111", tun.session);
        assertEquals(List.of("1.1.1.1"), tun.dnsServers);
        assertEquals(List.of(BROWSER), tun.allowedApps);
        assertTrue(tun.disallowedApps.isEmpty());
        assertEquals("http://user:pass@proxy.example:3128", Engine.getKey().getProxy());
        assertEquals("fd://" + tun.tun.getFd(), Engine.getKey().getDevice());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("androidx.multidex_vpn_channel", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void routesCoverEveryIpv4AddressButTheDnsServer() throws Exception {
        run(startIntent("203.0.113.77", "allow", BROWSER));
        long dns = ipv4("203.0.113.77");
        List<long[]> blocks = new ArrayList<>();
        long covered = 0;
        for (String route : ShadowVpnServiceBuilder.latest().routes) {
            String[] parts = route.split("/");
            long start = ipv4(parts[0]);
            long size = 1L << (32 - Integer.parseInt(parts[1]));
            assertEquals(route, 0, start % size);
            assertFalse(route, dns >= start && dns < start + size);
            blocks.add(new long[] {start, start + size});
            covered += size;
        }
        blocks.sort((a, b) -> Long.compare(a[0], b[0]));
        for (int i = 1; i < blocks.size(); i++) {
            assertTrue(blocks.get(i)[0] >= blocks.get(i - 1)[1]);
        }
        assertEquals((1L << 32) - 1, covered);
    }

    @Test
    public void withoutDnsEveryAddressIsRouted() throws Exception {
        run(startIntent("", "allow", BROWSER));
        assertTrue(ShadowVpnServiceBuilder.latest().dnsServers.isEmpty());
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnServiceBuilder.latest().routes);
    }

    @Test
    public void anyOtherListTypeKeepsThisAppAndTheListedOnesOut() throws Exception {
        run(startIntent("", "deny", BROWSER));
        assertEquals(List.of(app.getPackageName(), BROWSER), ShadowVpnServiceBuilder.latest().disallowedApps);
        assertTrue(ShadowVpnServiceBuilder.latest().allowedApps.isEmpty());
    }

    @Test
    public void withoutAListNoAppIsAllowedOrKeptOut() throws Exception {
        Intent intent = startIntent("", "deny", BROWSER);
        intent.removeExtra("selectedAppList");
        run(intent);
        assertEquals("proxyStatusChanged=connected", js.events.get(js.events.size() - 1));
        assertTrue(ShadowVpnServiceBuilder.latest().allowedApps.isEmpty());
        assertTrue(ShadowVpnServiceBuilder.latest().disallowedApps.isEmpty());
    }

    @Test
    public void aListedAppThatIsNotInstalledEndsInError() throws Exception {
        run(startIntent("", "allow", "org.example.missing"));
        assertEquals("proxyStatusChanged=error", js.events.get(js.events.size() - 1));
    }

    @Test
    public void consentWithdrawnBeforeEstablishEndsInError() throws Exception {
        Intent intent = startIntent("", "allow", BROWSER);
        ShadowVpnService.setPrepareResult(new Intent());
        ServiceController<ProxyService> service = run(intent);
        assertEquals("proxyStatusChanged=error", js.events.get(js.events.size() - 1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anEngineThatCannotStartEndsInErrorAndStopsTheService() throws Exception {
        Intent intent = startIntent("", "allow", BROWSER);
        intent.putExtra("proxyHost", "");
        ServiceController<ProxyService> service = run(intent);
        assertEquals("proxyStatusChanged=error", js.events.get(js.events.size() - 1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void destroyWithoutTheStopIntentClosesTheTun() throws Exception {
        run(startIntent("", "allow", BROWSER)).destroy();
        assertFalse(ShadowVpnServiceBuilder.latest().tun.getFileDescriptor().valid());
    }

    @Test
    public void stopClosesTheTunStopsTheServiceAndDestroySendsDisconnected() throws Exception {
        ServiceController<ProxyService> service = run(startIntent("", "allow", BROWSER));
        module.stopVPNService();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(ShadowVpnServiceBuilder.latest().tun.getFileDescriptor().valid());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(List.of("proxyStatusChanged=connecting", "proxyPermissionChanged=true", "proxyStatusChanged=connected",
                "proxyStatusChanged=disconnecting", "proxyStatusChanged=disconnected"), js.events);
    }

    private static long ipv4(String address) throws Exception {
        long value = 0;
        for (byte b : InetAddress.getByName(address).getAddress()) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
