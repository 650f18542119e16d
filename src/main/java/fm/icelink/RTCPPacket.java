package fm.icelink;

import java.util.ArrayList;

/**
 * An RTCP packet (RFC 3550 section 6): version 2 header with count, packet type and length, then
 * the body. Compound packets are read and written as arrays. Packet types without a subclass
 * stay plain packets and are written back as read.
 */
public class RTCPPacket
{
    private int _count;
    private int _packetType;
    private byte[] _body;

    protected RTCPPacket(int count, int packetType, byte[] body)
    {
        _count = count;
        _packetType = packetType;
        _body = body;
    }

    /** The low five bits of the first byte: report count, source count or feedback type. */
    protected int getCount() { return _count; }

    /** The bytes after the four-byte header, a multiple of four long. */
    protected byte[] getBody() { return _body; }

    /**
     * Null if the data does not start as RTCP (version 2, packet type 192 to 223, RFC 5761); an
     * empty array if it does but the compound is malformed.
     */
    public static RTCPPacket[] parse(byte[] data)
    {
        // Only the first packet's type is checked; types 192 to 223 set RTCP apart from RTP on a
        // shared port.
        if (data == null || data.length < 4 || (data[0] & 0xC0) != 0x80 || (data[1] & 0xFF) < 192 || (data[1] & 0xFF) > 223)
        {
            return null;
        }
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        try
        {
            for (int offset = 0; offset < data.length; )
            {
                // The length field counts 32-bit words minus one, header included; e.g. 2 means 12
                // bytes.
                int length = 4 * ((int)RTPPacket.readInt(data, offset + 2, 2) + 1);
                // Every packet of the compound must be version 2 and fit in the data, or the whole
                // compound is rejected.
                if ((data[offset] & 0xC0) != 0x80 || offset + length > data.length)
                {
                    return new RTCPPacket[0];
                }
                int end = offset + length;
                if ((data[offset] & 0x20) != 0)
                {
                    // With the padding bit set, the last byte counts the padding octets to strip.
                    end -= data[end - 1] & 0xFF;
                }
                int count = data[offset] & 0x1F;
                int packetType = data[offset + 1] & 0xFF;
                byte[] body = java.util.Arrays.copyOfRange(data, offset + 4, end);
                // Type 206 is a PLI only with FMT 1; other types and FMTs stay plain packets with
                // their body as read.
                if (packetType == 200) { packets.add(RTCPSrPacket.parseBody(count, body)); }
                else if (packetType == 203) { packets.add(RTCPByePacket.parseBody(count, body)); }
                else if (packetType == 206 && count == 1) { packets.add(RTCPPliPacket.parseBody(body)); }
                else { packets.add(new RTCPPacket(count, packetType, body)); }
                offset += length;
            }
        }
        catch (RuntimeException ex)
        {
            // A body too short for its subclass, or padding longer than the packet, throws, and
            // the whole compound is dropped.
            return new RTCPPacket[0];
        }
        return packets.toArray(new RTCPPacket[0]);
    }

    public static byte[] getBytes(RTCPPacket[] packets)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (RTCPPacket packet : packets)
        {
            byte[] body = packet.getBody();
            byte[] header = new byte[4];
            header[0] = (byte)(0x80 | (packet.getCount() & 0x1F));
            header[1] = (byte)packet._packetType;
            // Equals the body's word count, since the header is one word; e.g. an 8-byte body
            // writes 2.
            RTPPacket.writeInt(header, 2, 2, body.length / 4);
            out.write(header, 0, 4);
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }
}
