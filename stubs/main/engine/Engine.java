package engine;

import java.net.URI;

/**
 * Stand-in for the tun-to-proxy engine, a native library that no registry serves: insert keeps
 * the key, and start fails when none was inserted or its proxy URL has no host. It forwards no
 * traffic.
 */
public class Engine {

    private static Key key;

    public static void insert(Key key) {
        Engine.key = key;
    }

    public static void start() throws Exception {
        if (key == null) {
            throw new Exception("engine: no key inserted");
        }
        if (new URI(key.getProxy()).getHost() == null) {
            throw new Exception("engine: the proxy URL has no host");
        }
    }

    public static Key getKey() {
        return key;
    }
}
