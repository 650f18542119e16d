/*
 * Describes one local adapter address with its subnet mask and speed. It tests whether another
 * address is in the same subnet by masking both addresses byte by byte.
 */
package fm.icelink;

import java.net.InetAddress;

/**
 * An address of a local adapter with its subnet mask and speed (bits per second).
 */
class ICELocalAddress {
    private String _ipAddress;
    private String _mask;
    private long _adapterSpeed;

    public ICELocalAddress(String ipAddress, String mask, long adapterSpeed) {
        _ipAddress = ipAddress;
        _mask = mask;
        _adapterSpeed = adapterSpeed;
    }

    public String getIPAddress() { return _ipAddress; }
    public long getAdapterSpeed() { return _adapterSpeed; }

    /**
     * Whether the address lies in this adapter's subnet.
     */
    public boolean isLocalAddress(String ipAddress) throws Exception {
        // InetAddress.getByName turns each string into raw bytes, 4 for IPv4 and 16 for IPv6. A
        // host name triggers a lookup, and an unresolvable string throws.
        byte[] local = InetAddress.getByName(_ipAddress).getAddress();
        byte[] mask = InetAddress.getByName(_mask).getAddress();
        byte[] other = InetAddress.getByName(ipAddress).getAddress();
        // An IPv4 address never matches an IPv6 adapter. A mask from the other family makes every
        // test false.
        if (other.length != local.length || mask.length != local.length) {
            return false;
        }
        for (int i = 0; i < local.length; i++) {
            if ((local[i] & mask[i]) != (other[i] & mask[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return _ipAddress + "/" + _mask;
    }
}
