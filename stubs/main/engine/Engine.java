package engine;

/**
 * Stand-in for the tun-to-proxy engine, a native library that no registry serves: insert keeps
 * the key, and start fails when none was inserted. It forwards no traffic.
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
    }

    public static Key getKey() {
        return key;
    }
}
