package com.seltenix.vpn111.ProxyModule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * JS's part for the tests and the host example: a ReactApplicationContext whose device event
 * emitter records each event as "name=data", and prints it when asked to.
 */
class JsHost extends ReactApplicationContext {

    final List<String> events = new CopyOnWriteArrayList<>();
    private final boolean print;

    JsHost(Context base, boolean print) {
        super(base);
        this.print = print;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            events.add(name + "=" + data);
            if (print) {
                System.out.println("event " + name + ": " + data);
            }
        };
        return jsInterface.cast(emitter);
    }

    /** The module as a React Native app gets it, in a process that has made none before. */
    ProxyModule module() throws ReflectiveOperationException {
        Field instance = ProxyModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return (ProxyModule) new ProxyPackage().createNativeModules(this).get(0);
    }

    /** Waits up to five seconds for the worker's "connected" or "error" and returns it. */
    String awaitStatus() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String event : events) {
                if (event.equals("proxyStatusChanged=connected") || event.equals("proxyStatusChanged=error")) {
                    return event.substring(event.indexOf('=') + 1);
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    static void installApp(Context context, String packageName, String sourceDir, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.nonLocalizedLabel = packageName + " app";
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    /** A promise as JS holds it: the value it resolved with, or the code and cause it rejected with. */
    static class Result extends PromiseImpl {
        Object value;
        String code;
        Throwable cause;

        Result() {
            super(null, null);
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            this.code = code;
            this.cause = throwable;
        }
    }
}
