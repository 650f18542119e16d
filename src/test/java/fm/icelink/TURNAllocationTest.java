/*
 * Runs a TURNAllocation over a relay socket on a virtual network, with a separate peer socket. The
 * test checks permissions by IP, data from the allocation to a permitted peer, data from that peer
 * coming back through the callback, and sendData after close. Once startListening has been called,
 * the allocation receives on the relay socket and hands peer data to the SingleAction given at
 * construction, which puts it in a queue the test polls.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.Holder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveSuccessArgs;
import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// A TURN allocation on a virtual relay socket: data to and from a permitted peer.
public class TURNAllocationTest
{
    private static VirtualUdpSocket bind(String ipAddress, int port) throws Exception
    {
        // Each socket gets its own VirtualAdapter with the given address; port 0 leaves the port
        // to bind, and it is read back later through getLocalPort.
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress(ipAddress);
        VirtualUdpSocket socket = new VirtualUdpSocket(adapter);
        socket.bind(ipAddress, port);
        return socket;
    }

    @Test
    public void relaysDataOnlyForPermittedPeers() throws Exception
    {
        VirtualUdpSocket relay = bind("127.0.0.2", 0);
        VirtualUdpSocket peer = bind("127.0.0.3", 5000);
        final LinkedBlockingQueue<TURNDataReceivedArgs> relayed = new LinkedBlockingQueue<TURNDataReceivedArgs>();
        TURNAllocation allocation = new TURNAllocation(STUNMessage.generateTransactionId(), null, null, relay,
            new TransportAddress("127.0.0.1", 4000), "user", "realm", 600, new SingleAction<TURNDataReceivedArgs>()
            {
                public void invoke(TURNDataReceivedArgs e)
                {
                    relayed.add(e);
                }
            }, null);
        allocation.startListening();

        assertFalse(allocation.hasPermission("127.0.0.3"));
        // addPermission returns true when it adds an IP and false when that IP is already present.
        assertTrue(allocation.addPermission("127.0.0.3"));
        assertFalse(allocation.addPermission("127.0.0.3"));
        assertTrue(allocation.hasPermission("127.0.0.3"));
        // Permissions are held per IP, so a different address stays without permission.
        assertFalse(allocation.hasPermission("127.0.0.4"));

        final LinkedBlockingQueue<UdpReceiveSuccessArgs> atPeer = new LinkedBlockingQueue<UdpReceiveSuccessArgs>();
        UdpReceiveArgs receiveArgs = new UdpReceiveArgs(null);
        receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
        {
            public void invoke(UdpReceiveSuccessArgs e)
            {
                atPeer.add(e);
            }
        });
        // The receive is started before sendData so the datagram is not missed.
        peer.receiveAsync(receiveArgs);
        assertTrue(allocation.sendData(new byte[] { 1, 2 }, new TransportAddress("127.0.0.3", 5000), new Holder<Exception>(null)));
        UdpReceiveSuccessArgs received = atPeer.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 1, 2 }, received.getBuffer());
        // The peer sees the data arriving from the relay socket's port.
        assertEquals(allocation.getLocalPort(), received.getRemotePort());

        peer.send(new byte[] { 3 }, "127.0.0.2", allocation.getLocalPort());
        TURNDataReceivedArgs back = relayed.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 3 }, back.getData());
        // The callback reports the peer's transport address along with the data.
        assertEquals(new TransportAddress("127.0.0.3", 5000), back.getRemoteAddress());

        allocation.close();
        assertTrue(allocation.getIsClosed());
        Holder<Exception> error = new Holder<Exception>(null);
        // After close, sendData returns false and stores the error in the holder.
        assertFalse(allocation.sendData(new byte[] { 4 }, new TransportAddress("127.0.0.3", 5000), error));
        assertNotNull(error.getValue());
    }
}
