package fm.icelink;

import java.util.ArrayList;

/**
 * Puts received RTP packets back in sequence-number order (modulo 2^16). A packet is released
 * when it is the next one expected; a gap is skipped once maxDepth packets wait behind it.
 * Packets older than the last one released, and duplicates, are dropped.
 */
class JitterBuffer
{
    private int _maxDepth;
    private String _name;
    /**
     * -1 until the first packet arrives; that packet's sequence number becomes the starting point.
     */
    private int _nextSequenceNumber = -1;
    private ArrayList<JitterBufferPacket> _packets = new ArrayList<JitterBufferPacket>();

    public JitterBuffer(int maxDepth)
    {
        _maxDepth = maxDepth;
    }

    public int getMaxDepth() { return _maxDepth; }
    public void setName(String value) { _name = value; }

    // Distance ahead of the next expected sequence number; 32768 and more means behind it.
    private int distance(JitterBufferPacket packet)
    {
        // With next 65535, sequence 2 gives 3 and sequence 65534 gives 65535.
        return (packet.getPacket().getSequenceNumber() - _nextSequenceNumber) & 0xFFFF;
    }

    public synchronized void addPacket(JitterBufferPacket packet)
    {
        if (_nextSequenceNumber < 0)
        {
            _nextSequenceNumber = packet.getPacket().getSequenceNumber() & 0xFFFF;
        }
        int d = distance(packet);
        if (d >= 32768)
        {
            return;
        }
        int i = 0;
        while (i < _packets.size() && distance(_packets.get(i)) < d) { i++; }
        // The list stays sorted by distance; a packet at the same distance as one held is a
        // duplicate and is dropped.
        if (i == _packets.size() || distance(_packets.get(i)) != d)
        {
            _packets.add(i, packet);
        }
    }

    /** The next packet in order, or null while the next expected one may still come. */
    public synchronized JitterBufferPacket removePacket()
    {
        // Wait for a gap to fill until maxDepth packets are held; e.g. maxDepth 3, next 10, held
        // 11 to 13 releases 11.
        if (_packets.size() == 0 || (distance(_packets.get(0)) != 0 && _packets.size() < _maxDepth))
        {
            return null;
        }
        JitterBufferPacket packet = _packets.remove(0);
        // The distance is read before the next number moves past this packet, so it counts the
        // skipped ones.
        if (distance(packet) != 0 && fm.Log.getIsDebugEnabled())
        {
            fm.Log.debugFormat("{0} jitter buffer skipped {1} lost packet(s).", new String[] { _name, Integer.toString(distance(packet)) });
        }
        _nextSequenceNumber = (packet.getPacket().getSequenceNumber() + 1) & 0xFFFF;
        return packet;
    }
}
