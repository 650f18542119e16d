package fm.icelink;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The local network: address families and the addresses of the adapters that are up.
 */
class LocalNetwork {
    public static AddressType getAddressType(String ipAddress) {
        // Any colon marks IPv6, since IPv4 text never has one; null and everything else count as
        // IPv4.
        return ipAddress != null && ipAddress.indexOf(':') >= 0 ? AddressType.IPv6 : AddressType.IPv4;
    }

    /**
     * The addresses of one family on the adapters that are up, loopback included (link-local
     * IPv6 addresses, which need a scope, left out).
     */
    public static ICELocalAddress[] getLocalAddresses(AddressType addressType) throws Exception {
        ArrayList<ICELocalAddress> localAddresses = new ArrayList<ICELocalAddress>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress address = interfaceAddress.getAddress();
                // An Inet6Address is kept only when IPv6 was asked for, so one family is returned.
                if ((address instanceof Inet6Address) != (addressType == AddressType.IPv6) || address.isLinkLocalAddress()) {
                    continue;
                }
                // Builds the netmask from the prefix length; e.g. /20 on IPv4 gives 255.255.240.0.
                byte[] mask = new byte[address.getAddress().length];
                for (int i = 0; i < interfaceAddress.getNetworkPrefixLength(); i++) {
                    // Bit i of the mask is the (i % 8)th bit from the top of byte i / 8.
                    mask[i / 8] |= (byte)(0x80 >> (i % 8));
                }
                localAddresses.add(new ICELocalAddress(address.getHostAddress(), InetAddress.getByAddress(mask).getHostAddress(), getSpeed(networkInterface)));
            }
        }
        return localAddresses.toArray(new ICELocalAddress[0]);
    }

    /**
     * The JDK does not give adapter speeds; Linux lists them in megabits per second under
     * /sys/class/net. Unknown speeds count as 0.
     */
    private static long getSpeed(NetworkInterface networkInterface) {
        try {
            // The file gives megabits per second; e.g. 1000 becomes 1,000,000,000. A missing or
            // unreadable file ends in the catch.
            return Long.parseLong(new String(Files.readAllBytes(Paths.get("/sys/class/net", networkInterface.getName(), "speed"))).trim()) * 1000000L;
        }
        catch (Exception ex) {
            return 0;
        }
    }
}
