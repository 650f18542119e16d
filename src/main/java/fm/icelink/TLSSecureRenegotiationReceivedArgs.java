/*
 * Mutable holder for one boolean flag, which stays false until setSecureRenegotiation is called.
 */
package fm.icelink;

class TLSSecureRenegotiationReceivedArgs
{
    private boolean _secureRenegotiation;
    public boolean getSecureRenegotiation()
    {
        return _secureRenegotiation;
    }
    public void setSecureRenegotiation(boolean value)
    {
        _secureRenegotiation = value;
    }
}
