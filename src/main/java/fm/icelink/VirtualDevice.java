package fm.icelink;

/**
 * A device of the in-memory network inside the process, known by its IP address; virtual UDP
 * sockets bind to it.
 */
public abstract class VirtualDevice {

    private String _ipAddress;

    public String getIPAddress() {
        return _ipAddress;
    }

    /**
     * bind refuses any address that differs from this one.
     */
    public void setIPAddress(String value) {
        _ipAddress = value;
    }
}
