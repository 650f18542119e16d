/*
 * Holds an IP address string and a port that only the constructor sets, and compares and hashes on
 * both fields so instances can key hash maps such as the virtual socket registry. It formats as
 * host:port, and a static helper recognises the unspecified address.
 */
package fm.icelink;

import fm.IntegerExtensions;
import fm.StringExtensions;

/**
 * An IP address and port; two transport addresses are equal when both match.
 */
class TransportAddress {

    private String _ipAddress;
    private int _port;

    public TransportAddress(String ipAddress, int port) {
        setIPAddress(ipAddress);
        setPort(port);
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    private void setIPAddress(String value) {
        _ipAddress = value;
    }

    private void setPort(int value) {
        _port = value;
    }

    /**
     * True for the unspecified IPv4 or IPv6 address.
     */
    public static boolean isAny(String ipAddress) {
        // Matching is by exact string only, so other spellings of the IPv6 unspecified address,
        // such as 0::0, return false.
        return "0.0.0.0".equals(ipAddress) || "::".equals(ipAddress) || "0:0:0:0:0:0:0:0".equals(ipAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportAddress)) {
            return false;
        }
        TransportAddress address = (TransportAddress)obj;
        // Two null IP addresses count as equal, and the string comparison is exact and
        // case-sensitive, so a different spelling of the same address gives a different key.
        return address.getPort() == getPort() && (getIPAddress() == null ? address.getIPAddress() == null : getIPAddress().equals(address.getIPAddress()));
    }

    @Override
    public int hashCode() {
        return (getIPAddress() == null ? 0 : getIPAddress().hashCode()) * 31 + getPort();
    }

    @Override
    public String toString() {
        return StringExtensions.format("{0}:{1}", getIPAddress(), IntegerExtensions.toString(getPort()));
    }
}
