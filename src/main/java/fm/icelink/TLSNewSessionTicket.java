package fm.icelink;

/**
 * A NewSessionTicket (RFC 5077, 3.3): lifetime hint in seconds and the opaque ticket.
 */
class TLSNewSessionTicket
{
    /**
     * An unsigned 32-bit wire value, hence a long; zero means no hint.
     */
    private long _ticketLifetimeHint;
    public long getTicketLifetimeHint()
    {
        return _ticketLifetimeHint;
    }

    private byte[] _ticket;
    public byte[] getTicket()
    {
        return _ticket;
    }

    public TLSNewSessionTicket(long ticketLifetimeHint, byte[] ticket)
    {
        _ticketLifetimeHint = ticketLifetimeHint;
        _ticket = ticket;
    }
}
