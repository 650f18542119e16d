package fm.icelink;

import fm.DoubleAction;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.net.InetAddress;

/**
 * Host name resolution off the caller's thread.
 */
class Dns {
    /**
     * Calls back with the host's addresses, or null when it can't be resolved. An IP literal
     * comes back as it is.
     */
    public static void resolve(final String hostName, final DoubleAction<String[], Object> callback, final Object state) {
        // The callback runs on this background thread, not on the caller's, and runs exactly once.
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread t) {
                String[] addresses = null;
                try {
                    // A colon means an IPv6 literal and digits with dots mean an IPv4 literal, so
                    // neither goes to the resolver.
                    if (hostName.indexOf(':') >= 0 || hostName.matches("[0-9.]+")) {
                        addresses = new String[] { hostName };
                    }
                    else {
                        InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
                        addresses = new String[inetAddresses.length];
                        for (int i = 0; i < inetAddresses.length; i++) {
                            addresses[i] = inetAddresses[i].getHostAddress();
                        }
                    }
                }
                catch (Exception ex) {
                    Log.error("Could not resolve " + hostName + ".", ex);
                }
                callback.invoke(addresses, state);
            }
        });
        thread.setIsBackground(true);
        thread.start();
    }
}
