/*
 * Round-trips RTP and compound RTCP through their writers and parsers, checking fields at their
 * unsigned limits, padding removal, and that each parser rejects the other's packets.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class RTPPacketTest
{
    @Test
    public void rtpPacketWithCsrcsAndExtensionParsesBack()
    {
        RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
        packet.setMarker(true);
        packet.setPayloadType((byte)111);
        packet.setSequenceNumber(65000);
        // Values near 2^32 and with the top bit set check that 32-bit fields come back unsigned.
        packet.setTimestamp(0xFFFFFFF0L);
        packet.setSynchronizationSource(0xCAFEBABEL);
        packet.setContributingSources(new long[] { 7, 0x80000000L });
        packet.setExtension(0xBEDE, new byte[] { 9, 9, 9, 9 });
        RTPPacket read = RTPPacket.parse(packet.getBytes());
        assertTrue(read.getMarker());
        assertEquals(111, read.getPayloadType());
        assertEquals(65000, read.getSequenceNumber());
        assertEquals(0xFFFFFFF0L, read.getTimestamp());
        assertEquals(0xCAFEBABEL, read.getSynchronizationSource());
        assertArrayEquals(new long[] { 7, 0x80000000L }, read.getContributingSources());
        assertEquals(0xBEDE, read.getExtensionProfile());
        assertArrayEquals(new byte[] { 9, 9, 9, 9 }, read.getExtension());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getPayload());
    }

    @Test
    public void paddingIsRemovedAndRtcpIsNotRtp()
    {
        // The payload's last byte, 3, is the padding count, so setting the P bit, 0x20 in the
        // first byte, strips three bytes and leaves { 5 }.
        byte[] data = new RTPPacket(new byte[] { 5, 0, 0, 3 }).getBytes();
        data[0] |= 0x20;
        assertArrayEquals(new byte[] { 5 }, RTPPacket.parse(data).getPayload());
        byte[] rtcp = RTCPPacket.getBytes(new RTCPPacket[] { new RTCPPliPacket(1) });
        // Each parser returns null for the other protocol's bytes.
        assertNull(RTPPacket.parse(rtcp));
        assertNull(RTCPPacket.parse(data));
        // A truncated RTCP packet yields an empty array, not null.
        assertEquals(0, RTCPPacket.parse(java.util.Arrays.copyOf(rtcp, 10)).length);
    }

    @Test
    public void compoundSenderReportAndByeParseBack()
    {
        // A time with 123 ms checks that the NTP conversion keeps milliseconds.
        Date now = new Date(1700000000123L);
        // 0xFFFFFFFF checks an SSRC at the unsigned maximum.
        RTCPByePacket bye = new RTCPByePacket(new long[] { 1, 0xFFFFFFFFL });
        bye.setReasonForLeaving("bye now");
        RTCPPacket[] read = RTCPPacket.parse(RTCPPacket.getBytes(new RTCPPacket[] { new RTCPSrPacket(42, now, 3000, 10, 1600), bye }));
        assertEquals(2, read.length);
        RTCPSrPacket sr = (RTCPSrPacket)read[0];
        assertEquals(42, sr.getSynchronizationSource());
        assertEquals(now, sr.getNtpTime());
        assertEquals(3000, sr.getRtpTimestamp());
        assertEquals(10, sr.getPacketCount());
        assertEquals(1600, sr.getOctetCount());
        assertArrayEquals(new long[] { 1, 0xFFFFFFFFL }, ((RTCPByePacket)read[1]).getSynchronizationSources());
        assertEquals("bye now", ((RTCPByePacket)read[1]).getReasonForLeaving());
    }
}
