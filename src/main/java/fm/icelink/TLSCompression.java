package fm.icelink;

/**
 * Base of the record compression methods.
 */
abstract class TLSCompression
{
    /**
     * Implementations may hand back the input array itself, as TLSNullCompression does.
     */
    public abstract byte[] compress(byte[] data);
    public abstract byte[] decompress(byte[] data);
}
