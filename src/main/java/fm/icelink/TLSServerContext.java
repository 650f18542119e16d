/*
 * TLS context whose isServer always reports true; construction passes both arguments unchanged to
 * TLSContext.
 */
package fm.icelink;

class TLSServerContext extends TLSContext
{
    public boolean isServer()
    {
        return true;
    }

    public TLSServerContext(TLSSecurityParameters securityParameters, Certificate certificate)
    {
        super(securityParameters, certificate);
    }
}
