/*
 * STUN exception for bad requests; the no-argument constructor passes a null message.
 */
package fm.icelink;

class STUNBadRequestException extends STUNException
{
    private static final long serialVersionUID = 1L;

    public STUNBadRequestException(String message)
    {
        super(message);
    }

    public STUNBadRequestException()
    {
        this(null);
    }
}
