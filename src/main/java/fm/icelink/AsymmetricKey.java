package fm.icelink;

/**
 * Base for public/private key pairs, either half of which may be absent.
 */
public abstract class AsymmetricKey
{
    /**
     * False for a key that holds only its public half.
     */
    public abstract boolean hasPrivate();

    public abstract boolean hasPublic();
}
