package fm.icelink;

/**
 * A fatal alert: thrown where the handshake or a record fails, carrying the alert description to send.
 */
class TLSFatalAlert extends Exception
{
    private int _alertDescription;
    public int getAlertDescription()
    {
        return _alertDescription;
    }

    /**
     * The description travels in the exception; the level is implied Fatal by the type.
     */
    public TLSFatalAlert(int alertDescription)
    {
        super("Fatal alert " + alertDescription + ".");
        _alertDescription = alertDescription;
    }
}
