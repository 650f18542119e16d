package fm.icelink;

/**
 * "a=sendrecv": the stream both sends and receives (RFC 4566 section 6).
 */
public class SDPSendReceiveAttribute extends SDPAttribute
{
    public SDPSendReceiveAttribute()
    {
        // SDPAttribute.parse builds this only for a bare "sendrecv" with no value.
        super("sendrecv", null);
    }
}
