/*
 * Runs the tunnel. onStartCommand either tears everything down on the stop action, or goes
 * foreground, reads the settings ProxyModule put in the intent and starts a worker thread. The
 * worker builds the tun with routes, DNS and per-app rules, hands its descriptor and a proxy URL
 * to the engine, reports "connected" and parks on a latch. The tun and the worker are static and
 * shared, while the latch belongs to each instance. Status leaves through ProxyModule's static
 * senders.
 */
package com.seltenix.vpn111.ProxyModule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.seltenix.vpn111.R;

import engine.Engine;
import engine.Key;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ProxyService extends VpnService {

    private static final String TAG = "ProxyService";
    public static final String ACTION_STOP_SERVICE = "androidx.multidex.STOP_VPN_SERVICE";

    /**
     * These fields are static, so their values are shared across service instances.
     * stopVpnService clears both.
     */
    private static ParcelFileDescriptor vpnInterface = null;
    private static final String ADDRESS = "10.0.0.2";
    private final String serviceName = "VPN111";
    /**
     * The same id names the channel in onCreate and in the notification builder. On API 26 and
     * later, a notification without a matching channel is not shown.
     */
    private final String channelId = "androidx.multidex_vpn_channel";
    private final String channelName = "VPN111";
    private static Thread vpnThread;

    private IBinder binderProxy;
    private IBinder.DeathRecipient deathRecipient;
    /**
     * The count of one means the single countDown in stopVpnService releases the worker's await. A
     * new service instance starts with a fresh latch.
     */
    private final CountDownLatch stopSignal = new CountDownLatch(1);

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("VPN111 VPN Service Channel");
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        // If the linked binder dies, the tunnel is torn down the same way as on a stop request. A
        // failure to link is only logged, and the service keeps running.
        deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                Log.d(TAG, "Binder died, handling cleanup.");
                stopVpnService();
            }
        };
        binderProxy = new Binder();
        try {
            binderProxy.linkToDeath(deathRecipient, 0);
            Log.d(TAG, "Binder linked to deathRecipient");
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to link binder to death: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Preparing VPN service..." + intent.getAction());
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopVpnService();
            return START_NOT_STICKY;
        }
        Log.d(TAG, "Starting VPN service...");
        // The service goes foreground before the worker starts, so the notification shows while
        // connecting.
        prepareForegroundService();

        // Missing extras come back as 0 for the port and null for the rest. A null dns routes
        // everything, and a null app list adds no per-app rules.
        final int proxyPort = intent.getIntExtra("proxyPort", 0);
        final String proxyHost = intent.getStringExtra("proxyHost");
        final String proxyUsername = intent.getStringExtra("username");
        final String proxyPassword = intent.getStringExtra("password");
        final String dns = intent.getStringExtra("dns");
        final List<String> selectedAppList = intent.getStringArrayListExtra("selectedAppList");
        final String appListType = intent.getStringExtra("appListType");
        // A worker left from an earlier start is interrupted. Its await then ends with
        // InterruptedException, which startVpn treats as a quiet exit, not an error.
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    startVpn(proxyPort, proxyHost, proxyUsername, proxyPassword, dns, selectedAppList, appListType);
                } catch (Exception e) {
                    Log.e(TAG, "vpnThread: fail", e);
                    sendVPNStatusChangeEvent("error");
                    stopForeground(true);
                }
            }
        });
        // Sent before the worker starts, so that its connected or error always comes after them.
        sendVPNStatusChangeEvent("connecting");
        sendPermissionStatusChangeEvent(true);
        vpnThread.start();
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Notification id 1 is used on every start, so a second start replaces the notification
     * instead of adding one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
     * later.
     */
    private void prepareForegroundService() {
        Intent notificationIntent = new Intent(this, ProxyModule.class);
        notificationIntent.putExtra(channelId, true);
        notificationIntent.putExtra("proxyData", serviceName);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()).toString())
                .setContentText(serviceName + " proxy is active.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1, notification);
    }

    private void startVpn(int proxyPort, String proxyHost, String username, String password, String dns, List<String> selectedAppList, String appListType)
            throws PackageManager.NameNotFoundException, IOException {
        // The tun MTU of 1500 is repeated in key.setMTU below, so change both together.
        Builder builder = new Builder();
        builder.addAddress(ADDRESS, 24)
                .setMtu(1500)
                .setSession(getString(R.string.app_name));

        // With a DNS server set, the routes cover every IPv4 address except the server itself.
        // Queries to it therefore leave through the normal network instead of the tunnel.
        if (dns != null && !dns.isEmpty()) {
            builder.addDnsServer(dns);
            addRoutesExcept(builder, dns, 32); // Proxy DNS adresini rotalara dahil etme
        } else {
            // Without a DNS server every address goes through the tunnel.
            builder.addRoute("0.0.0.0", 0);
        }
        // VpnService.Builder rejects mixing allowed and disallowed apps, which is why the two
        // branches exclude each other. An empty allow list adds nothing, which leaves every app on
        // the tunnel. An unknown package name throws NameNotFoundException out of startVpn.
        if (selectedAppList != null) {
            if ("allow".equalsIgnoreCase(appListType)) {
                for (String packageName : selectedAppList) {
                    builder.addAllowedApplication(packageName);
                    Log.d(TAG, "Added allowed app: " + packageName);
                }
            } else {
                builder.addDisallowedApplication(getPackageName()); // Always exclude our own package
                for (String packageName : selectedAppList) {
                    builder.addDisallowedApplication(packageName);
                    Log.d(TAG, "Added disallowed app: " + packageName);
                }
            }
        }
        try {
            // XXX: Create the VPN interface
            if (vpnInterface != null) {
                vpnInterface.close();
            }
            // establish returns null when the app is no longer prepared, for example after the
            // user has revoked consent.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "vpnInterface: create establish error");
                stopSelf();
                sendVPNStatusChangeEvent("error");
                return;
            }
            // XXX: Construct the proxy URL.
            String proxyUrl = "http://" + Uri.encode(username) + ":" + Uri.encode(password) + "@" + proxyHost + ":" + proxyPort;
            // The credentials are kept out of this log line.
            Log.d(TAG, "Using proxy: http://" + proxyHost + ":" + proxyPort);
            // XXX: Create a new Key object and Call Start
            Key key = new Key();
            key.setMark(0);
            key.setMTU(1500);
            // Engine reads the tun through this fd. Closing vpnInterface in stopVpnService
            // takes the device away from the engine.
            key.setDevice("fd://" + vpnInterface.getFd());
            key.setInterface("");
            key.setLogLevel("debug");
            key.setProxy(proxyUrl);
            key.setTCPSendBufferSize("");
            key.setTCPModerateReceiveBuffer(false);
            key.setRestAPI("");
            key.setLogLevel("debug");

            Engine.insert(key);
            Engine.start();

            Log.d(TAG, "startEngine: " + key);
            Log.d(TAG, "VPN started successfully!");
            // "connected" is sent only after Engine.start returns without throwing.
            sendVPNStatusChangeEvent("connected");
            // Block until the service is stopped
            stopSignal.await();
        } catch (Exception e) {
            Log.e(TAG, "startEngine error " + e.getMessage());
            // An interrupt ends the wait (a stop or a new start); anything else is a failed start.
            if (!(e instanceof InterruptedException)) {
                stopSelf();
                sendVPNStatusChangeEvent("error");
            }
        }
    }

    /**
     * Sends the final "disconnected" that closes the sequence begun by stopVPNService.
     * A destroy without the stop intent releases the tun and the worker here too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpnService();
        // stopVpnService nulls the field only after a successful close, so this line also clears
        // it when close threw.
        vpnInterface = null;
        sendVPNStatusChangeEvent("disconnected");
        Log.d(TAG, "onDestroy: ");
    }

    /**
     * Called for the stop intent, binderDied and onDestroy. It closes the tun, interrupts the worker
     * (which wakes its await), unlinks the death recipient, releases the latch, then stops the
     * service. After countDown, every await on stopSignal returns immediately.
     */
    public void stopVpnService() {
        // Repeated calls, such as the stop intent followed by onDestroy, find the tun and worker
        // already null and skip those steps. A countDown on a latch already at zero does nothing.
        // stopSelf at the end lets the service be destroyed.
        Log.d(TAG, "stopVpn -> stopVpnService");
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A worker waiting in await leaves through InterruptedException, which startVpn does not
        // report as an error.
        if (vpnThread != null) {
            vpnThread.interrupt();
            vpnThread = null;
        }

        if (binderProxy != null && deathRecipient != null) {
            binderProxy.unlinkToDeath(deathRecipient, 0);
            Log.d(TAG, "Unlinked the death recipient.");
        } else {
            Log.w(TAG, "binderProxy or deathRecipient is null, skipping unlinkToDeath.");
        }

        // The helper thread waits on the same latch. Because countDown follows right after, its
        // await returns at once and the thread ends.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "stopSignal waiting...");
                    stopSignal.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Waiting for VPN stop was interrupted: " + e.getMessage());
                }
            }
        });
        backgroundThread.start();

        // Decrease the count to exit the await
        stopSignal.countDown();

        // Finish the service
        stopSelf();
        Log.d(TAG, "stopSignal is done");
    }

    /**
     * Forwards to ProxyModule's static sender. Nothing is delivered until a module has been
     * constructed.
     */
    private void sendVPNStatusChangeEvent(String status) {
        ProxyModule.sendVPNStatusChangeEvent(status);
    }

    private void sendPermissionStatusChangeEvent(Boolean status) {
        ProxyModule.sendPermissionStatusChangeEvent(status);
    }

    private void addRoutesExcept(Builder builder, String excludeIp, int prefixLength) {
        try {
            // A hostname is resolved here. A failed lookup becomes a RuntimeException that
            // propagates out of startVpn.
            InetAddress excludeAddress = InetAddress.getByName(excludeIp);
            byte[] ipBytes = excludeAddress.getAddress();

            for (int i = 0; i < prefixLength; i++) {
                byte[] network = new byte[ipBytes.length];
                for (int j = 0; j <= i; j++) {
                    // Copies bit j of the address into the same position. The outer index i limits
                    // how many leading bits are kept.
                    network[j / 8] |= (1 << (7 - (j % 8))) & ipBytes[j / 8];
                }
                // Flipping bit i selects the half of the current block that does not contain
                // excludeIp.
                network[i / 8] ^= (1 << (7 - (i % 8)));

                InetAddress networkAddress = InetAddress.getByAddress(network);
                builder.addRoute(networkAddress, i + 1);
            }
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
