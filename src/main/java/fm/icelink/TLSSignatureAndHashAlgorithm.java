/*
 * Pairs a hash code with a signature code and serialises them as two single bytes, hash first,
 * reading them back in the same order. Both ways of building one go through the constructor, which
 * refuses the anonymous signature code.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

class TLSSignatureAndHashAlgorithm
{
    private int _hash;
    public int getHash()
    {
        return _hash;
    }
    private void setHash(int value)
    {
        _hash = value;
    }

    private int _signature;
    public int getSignature()
    {
        return _signature;
    }
    private void setSignature(int value)
    {
        _signature = value;
    }

    public void writeTo(ByteOutputStream signatureAlgorithmOutput)
    {
        NetworkBuffer.write8(getHash(), signatureAlgorithmOutput);
        NetworkBuffer.write8(getSignature(), signatureAlgorithmOutput);
    }

    public static TLSSignatureAndHashAlgorithm readFrom(ByteInputStream input)
                throws Exception
    {
        // The read order must match writeTo: hash byte, then signature byte.
        int hash = NetworkBuffer.read8(input);
        int signature = NetworkBuffer.read8(input);
        return new TLSSignatureAndHashAlgorithm(hash, signature);
    }

    public TLSSignatureAndHashAlgorithm(int hash, int signature)
                    throws Exception
    {
        // Because this throws for anonymous, readFrom fails on input whose second byte is zero.
        if (signature == TLSSignatureAlgorithm._anonymous)
        {
            throw new Exception("Signature must not be anonymous.");
        }
        setHash(hash);
        setSignature(signature);
    }
}
