/*
 * Gives the client and server ends two alert events: one for alerts this end raises and one for
 * alerts from the peer. Each event is a combined delegate chain that the add and remove methods
 * build. The notify methods fire it with a fresh args object. The class also builds the 32-byte
 * hello random.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Base of the client and server ends: the alert events and the hello random.
 */
abstract class TLSPeer
{
    private SingleAction<TLSAlertRaisedArgs> _alertRaised;
    public void addAlertRaised(SingleAction<TLSAlertRaisedArgs> value)
    {
        _alertRaised = (SingleAction<TLSAlertRaisedArgs>)fm.Delegate.combine(_alertRaised, value);
    }
    public void removeAlertRaised(SingleAction<TLSAlertRaisedArgs> value)
    {
        _alertRaised = (SingleAction<TLSAlertRaisedArgs>)fm.Delegate.remove(_alertRaised, value);
    }

    private SingleAction<TLSAlertReceivedArgs> _alertReceived;
    public void addAlertReceived(SingleAction<TLSAlertReceivedArgs> value)
    {
        _alertReceived = (SingleAction<TLSAlertReceivedArgs>)fm.Delegate.combine(_alertReceived, value);
    }
    public void removeAlertReceived(SingleAction<TLSAlertReceivedArgs> value)
    {
        _alertReceived = (SingleAction<TLSAlertReceivedArgs>)fm.Delegate.remove(_alertReceived, value);
    }

    public void notifyAlertRaised(int alertLevel, int alertDescription, String message)
    {
        // The field is read once, so the null check and the invoke use the same chain even if a
        // handler is removed in between.
        SingleAction<TLSAlertRaisedArgs> handler = _alertRaised;
        if (handler != null)
        {
            TLSAlertRaisedArgs e = new TLSAlertRaisedArgs();
            e.setAlertLevel(alertLevel);
            e.setAlertDescription(alertDescription);
            e.setMessage(message);
            handler.invoke(e);
        }
    }

    public void notifyAlertReceived(int alertLevel, int alertDescription)
    {
        SingleAction<TLSAlertReceivedArgs> handler = _alertReceived;
        if (handler != null)
        {
            TLSAlertReceivedArgs e = new TLSAlertReceivedArgs();
            e.setAlertLevel(alertLevel);
            e.setAlertDescription(alertDescription);
            handler.invoke(e);
        }
    }

    public static byte[] createRandomBlock()
    {
        // RFC 4346, 7.4.1.2: gmt_unix_time in the first four bytes, then 28 random bytes.
        byte[] random = Crypto.secureRandom(32);
        long time = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++)
        {
            // The seconds are written big-endian and only the low 32 bits are kept; for example,
            // 258 seconds gives 00 00 01 02.
            random[i] = (byte)(time >>> (24 - 8 * i));
        }
        return random;
    }
}
