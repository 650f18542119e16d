/*
 * HMAC-SHA1 variant of TLSMac: calculate keys HMAC-SHA1 with the secret held by the base class and
 * reports a 20-byte output over 64-byte blocks.
 */
package fm.icelink;

class TLSSha1Mac extends TLSMac
{
    public byte[] calculate(byte[] data)
    {
        return Crypto.getHmacSha1(getSecret(), data);
    }

    // Sha1
    public int getDigestBlockSize()
    {
        return 64;
    }

    public int getDigestOverhead()
    {
        return 8;
    }

    public int getSize()
    {
        return 20;
    }

    public TLSSha1Mac(TLSContext context)
    {
        super(context);
    }
}
