package fm.icelink;

/**
 * The datagram carrier the DTLS record layer reads and writes.
 */
interface DTLSDatagramTransport
{
    /** Largest datagram that may be sent. */
    int getSendLimit();

    /** Waits up to timeout milliseconds for a datagram; null when none came. */
    byte[] receive(int timeout) throws Exception;

    /**
     * DTLSTransport sends each record as a datagram of its own.
     */
    void send(byte[] data) throws Exception;

    void close();
}
