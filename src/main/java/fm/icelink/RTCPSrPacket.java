/*
 * Converts sender reports between wire bytes and fields. parseBody reads the 24-byte sender info
 * and keeps any bytes after it as raw report blocks, together with the header's report count, so
 * RTCPPacket.getBytes writes them back unchanged. A report built with the constructor has no
 * blocks and a count of 0. NTP time is held as a Date, so precision below a millisecond is lost.
 */
package fm.icelink;

import java.util.Date;

/**
 * An RTCP sender report (RFC 3550 section 6.4.1): sender SSRC, NTP time, RTP timestamp, packet
 * and octet counts. Report blocks read from the wire are kept as read.
 */
public class RTCPSrPacket extends RTCPPacket
{
    // Seconds from the NTP epoch (1900) to the Unix epoch (1970).
    private static final long _ntpOffset = 2208988800L;

    private long _synchronizationSource;
    private Date _ntpTime;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;
    /**
     * Empty by default, so getBody can copy it for reports made by the constructor.
     */
    private byte[] _reportBlocks = new byte[0];
    private int _reportCount;

    public RTCPSrPacket(long synchronizationSource, Date ntpTime, long rtpTimestamp, long packetCount, long octetCount)
    {
        super(0, 200, null);
        _synchronizationSource = synchronizationSource;
        _ntpTime = ntpTime;
        _rtpTimestamp = rtpTimestamp;
        _packetCount = packetCount;
        _octetCount = octetCount;
    }

    static RTCPSrPacket parseBody(int count, byte[] body)
    {
        long seconds = RTPPacket.readInt(body, 4, 4);
        long fraction = RTPPacket.readInt(body, 8, 4);
        // Converts the 32.32 NTP timestamp: the seconds minus the epoch offset, times 1000, plus
        // the fraction scaled from units of 2^-32 s to milliseconds. Example: a fraction of
        // 2147483648 (half of 2^32) adds 500 ms.
        RTCPSrPacket p = new RTCPSrPacket(RTPPacket.readInt(body, 0, 4), new Date((seconds - _ntpOffset) * 1000L + Math.round(fraction * 1000.0 / 4294967296.0)),
            RTPPacket.readInt(body, 12, 4), RTPPacket.readInt(body, 16, 4), RTPPacket.readInt(body, 20, 4));
        // All bytes after the sender info are kept unparsed as report blocks, which RFC 3550
        // defines as 24 bytes each.
        p._reportBlocks = java.util.Arrays.copyOfRange(body, 24, body.length);
        p._reportCount = count;
        return p;
    }

    /**
     * Returns the count read from the wire, so the header stays consistent with the raw report
     * blocks written back.
     */
    @Override
    protected int getCount() { return _reportCount; }

    @Override
    protected byte[] getBody()
    {
        byte[] body = new byte[24 + _reportBlocks.length];
        long ms = _ntpTime.getTime();
        RTPPacket.writeInt(body, 0, 4, _synchronizationSource);
        // floorDiv and floorMod keep the split correct for times before 1970, when getTime is
        // negative. Example: -1 ms gives second -1 and remainder 999.
        RTPPacket.writeInt(body, 4, 4, Math.floorDiv(ms, 1000L) + _ntpOffset);
        // Scales milliseconds to a 32-bit fraction. Example: 500 ms gives 500 * 4294967296 / 1000
        // = 2147483648.
        RTPPacket.writeInt(body, 8, 4, Math.floorMod(ms, 1000L) * 4294967296L / 1000L);
        RTPPacket.writeInt(body, 12, 4, _rtpTimestamp);
        RTPPacket.writeInt(body, 16, 4, _packetCount);
        RTPPacket.writeInt(body, 20, 4, _octetCount);
        System.arraycopy(_reportBlocks, 0, body, 24, _reportBlocks.length);
        return body;
    }

    public long getSynchronizationSource() { return _synchronizationSource; }
    public Date getNtpTime() { return _ntpTime; }
    public long getRtpTimestamp() { return _rtpTimestamp; }
    public long getPacketCount() { return _packetCount; }
    public long getOctetCount() { return _octetCount; }
}
