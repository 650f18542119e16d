package fm.icelink;

/**
 * The null compression method: records pass unchanged.
 */
class TLSNullCompression extends TLSCompression
{
    /**
     * Returns the caller's array itself, not a copy.
     */
    public byte[] compress(byte[] data)
    {
        return data;
    }

    public byte[] decompress(byte[] data)
    {
        return data;
    }
}
