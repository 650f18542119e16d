package fm.icelink;

/**
 * Carries the compression methods the client offered.
 */
class TLSCompressionMethodsReceivedArgs
{
    /**
     * Holds one-byte method codes such as TLSCompressionMethod.Null.
     */
    private int[] _compressionMethods;
    public int[] getCompressionMethods()
    {
        return _compressionMethods;
    }
    public void setCompressionMethods(int[] value)
    {
        _compressionMethods = value;
    }
}
