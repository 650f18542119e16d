/*
 * Collects every byte passed to update and computes SHA-1 over the collected bytes only when
 * doFinal runs, copying the 20-byte hash into the caller's array at the given offset.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

class TLSSha1Digest extends TLSDigest
{
    private ByteCollection _data = new ByteCollection();

    public int doFinal(byte[] output, int outOff)
    {
        byte[] digest = Crypto.getSha1Hash(_data.toArray());
        BitAssistant.copy(digest, 0, output, outOff, ArrayExtensions.getLength(digest));
        return ArrayExtensions.getLength(digest);
    }

    public String getAlgorithmName()
    {
        return "SHA-1";
    }

    public int getDigestSize()
    {
        return 20;
    }

    public void reset()
    {
        _data = new ByteCollection();
    }

    public void update(byte input)
    {
        _data.add(input);
    }

    public void update(byte[] input,
            int inOff,
            int len)
    {
        _data.addRange(BitAssistant.subArray(input, inOff, len));
    }

    public TLSSha1Digest(TLSSha1Digest digest)
    {
        // Shares, rather than copies, the other digest's buffer, so later updates on either show
        // in both until one calls reset.
        _data = digest._data;
    }

    public TLSSha1Digest()
    {
    }
}
