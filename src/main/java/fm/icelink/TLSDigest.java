package fm.icelink;

/**
 * Base of the running hashes over handshake data.
 */
abstract class TLSDigest
{
    /**
     * The output buffer must hold getDigestSize() bytes from outOff.
     */
    public abstract int doFinal(byte[] output, int outOff);
    public abstract String getAlgorithmName();
    public abstract int getDigestSize();
    public abstract void reset();
    public abstract void update(byte input);
    public abstract void update(byte[] input, int inOff, int len);
}
