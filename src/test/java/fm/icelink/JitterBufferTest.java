/*
 * Checks that JitterBuffer releases packets in sequence order across the 16-bit wrap and skips a
 * lost packet once its depth fills.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class JitterBufferTest
{
    // Adds each packet and drains the buffer the way Link.onAgentReceiveRTP does.
    private static ArrayList<Integer> receive(JitterBuffer buffer, int... sequenceNumbers)
    {
        ArrayList<Integer> out = new ArrayList<Integer>();
        for (int sequenceNumber : sequenceNumbers)
        {
            RTPPacket rtp = new RTPPacket(new byte[0]);
            rtp.setSequenceNumber(sequenceNumber);
            JitterBufferPacket packet = new JitterBufferPacket();
            packet.setPacket(rtp);
            buffer.addPacket(packet);
            // Drains at most the buffer's depth after each add, stopping at null when the next
            // packet is not ready.
            for (int i = 0; i < buffer.getMaxDepth(); i++)
            {
                packet = buffer.removePacket();
                if (packet == null) { break; }
                out.add(packet.getPacket().getSequenceNumber());
            }
        }
        return out;
    }

    @Test
    public void packetsComeOutInSequenceOrderAcrossWrapAround()
    {
        // Depth 5: 65534 leaves; 0 waits for 65535, whose arrival releases 65535 then 0; 2 waits
        // for 1; the late 0 and 65534 are not output again.
        assertEquals(java.util.Arrays.asList(65534, 65535, 0, 1, 2), receive(new JitterBuffer(5), 65534, 0, 65535, 2, 1, 0, 65534));
    }

    @Test
    public void lostPacketIsSkippedOnceDepthIsReached()
    {
        // Depth 3: 10 leaves, 12 and 13 wait for 11; once 14 fills the depth, 11 is skipped and 12
        // to 14 leave; the late 11 is dropped.
        assertEquals(java.util.Arrays.asList(10, 12, 13, 14), receive(new JitterBuffer(3), 10, 12, 13, 14, 11));
    }
}
