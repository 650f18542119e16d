package fm.icelink;

/**
 * Compression method codes of RFC 4346, 6.1.
 */
class TLSCompressionMethod
{
    /**
     * One-byte code, the only method defined here, matching TLSNullCompression.
     */
    public static final int Null = 0;
}
