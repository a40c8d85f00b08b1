package engine;

/**
 * Stand-in for the tun-to-proxy engine's Key, a native library that no registry serves: it keeps
 * the settings ProxyService gives it and lists them in toString, the proxy without its user and
 * password.
 */
public class Key {

    private int mark;
    private int mtu;
    private String device;
    private String iface;
    private String logLevel;
    private String proxy;
    private String tcpSendBufferSize;
    private boolean tcpModerateReceiveBuffer;
    private String restAPI;

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setInterface(String iface) {
        this.iface = iface;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setTCPSendBufferSize(String tcpSendBufferSize) {
        this.tcpSendBufferSize = tcpSendBufferSize;
    }

    public void setTCPModerateReceiveBuffer(boolean tcpModerateReceiveBuffer) {
        this.tcpModerateReceiveBuffer = tcpModerateReceiveBuffer;
    }

    public void setRestAPI(String restAPI) {
        this.restAPI = restAPI;
    }

    public String getDevice() {
        return device;
    }

    public String getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        return "Key{mark=" + mark + ", mtu=" + mtu + ", device=" + device + ", interface=" + iface
                + ", logLevel=" + logLevel + ", proxy=" + (proxy == null ? null : proxy.replaceFirst("//[^@/]*@", "//"))
                + ", tcpSendBufferSize=" + tcpSendBufferSize
                + ", tcpModerateReceiveBuffer=" + tcpModerateReceiveBuffer + ", restAPI=" + restAPI + "}";
    }
}
