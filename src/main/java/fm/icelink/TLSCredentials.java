package fm.icelink;

/**
 * Base of an end's credentials: its certificate chain with the private key's use.
 */
abstract class TLSCredentials
{
    /**
     * The chain sent in this end's Certificate message, leaf first.
     */
    public abstract TLSCertificate getCertificate();
}
