/*
 * Holds one alert's level and description as raw ints. TLSPeer.notifyAlertReceived fills it, and
 * TLSAlertRaisedArgs extends it with a message.
 */
package fm.icelink;

/**
 * Carries an alert received from the peer.
 */
class TLSAlertReceivedArgs
{
    private int _alertLevel;
    public int getAlertLevel()
    {
        return _alertLevel;
    }
    public void setAlertLevel(int value)
    {
        _alertLevel = value;
    }

    private int _alertDescription;
    public int getAlertDescription()
    {
        return _alertDescription;
    }
    public void setAlertDescription(int value)
    {
        _alertDescription = value;
    }
}
