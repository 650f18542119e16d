package fm.icelink;

/**
 * A protocol version as its two wire bytes. DTLS minor numbers count down (DTLS 1.0 is 254.255,
 * DTLS 1.2 is 254.253), so the comparisons take the family into account and never order across
 * DTLS and TLS.
 */
class TLSProtocolVersion
{
    private int _majorVersion;
    public int getMajorVersion()
    {
        return _majorVersion;
    }

    private int _minorVersion;
    public int getMinorVersion()
    {
        return _minorVersion;
    }

    public TLSProtocolVersion(int majorVersion, int minorVersion)
    {
        // Each part is masked to one byte, so 0x1FE is stored as 0xFE.
        _majorVersion = majorVersion & 0xFF;
        _minorVersion = minorVersion & 0xFF;
    }

    public static TLSProtocolVersion getDtls10()
    {
        return new TLSProtocolVersion(0xFE, 0xFF);
    }

    public boolean isDtls()
    {
        return _majorVersion == 0xFE;
    }

    public boolean isEqualOrEarlierVersionOf(TLSProtocolVersion version)
    {
        if (version == null || version.getMajorVersion() != _majorVersion)
        {
            return false;
        }
        // Example: DTLS 1.0 (254.255) against DTLS 1.2 (254.253) gives diff -2, so earlier. TLS
        // 3.2 against 3.3 gives 1, also earlier.
        int diff = version.getMinorVersion() - _minorVersion;
        return isDtls() ? diff <= 0 : diff >= 0;
    }

    public boolean isLaterVersionOf(TLSProtocolVersion version)
    {
        if (version == null || version.getMajorVersion() != _majorVersion)
        {
            return false;
        }
        // Different majors make both methods return false, so TLS and DTLS are never ordered.
        return !isEqualOrEarlierVersionOf(version);
    }

    public boolean equals(Object obj)
    {
        return obj instanceof TLSProtocolVersion && ((TLSProtocolVersion)obj)._majorVersion == _majorVersion && ((TLSProtocolVersion)obj)._minorVersion == _minorVersion;
    }

    public int hashCode()
    {
        // Consistent with equals: 254.253 hashes to 0xFEFD.
        return (_majorVersion << 8) | _minorVersion;
    }
}
