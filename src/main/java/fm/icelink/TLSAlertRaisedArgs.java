package fm.icelink;

/**
 * Carries an alert this end raised, with an optional message.
 */
class TLSAlertRaisedArgs extends TLSAlertReceivedArgs
{
    /**
     * Null when no message was given; only alerts this end raised carry one.
     */
    private String _message;
    public String getMessage()
    {
        return _message;
    }
    public void setMessage(String value)
    {
        _message = value;
    }
}
