/*
 * Holds one session-ID byte array; the getter returns the stored reference, not a copy.
 */
package fm.icelink;

class TLSSessionIdReceivedArgs
{
    private byte[] _sessionId;
    public byte[] getSessionId()
    {
        return _sessionId;
    }
    public void setSessionId(byte[] value)
    {
        _sessionId = value;
    }
}
