package fm.icelink;

/**
 * An SDP attribute line, "a=name[:value]" (RFC 4566 section 5.13). Parse gives the subclass for
 * the names the code knows; any other attribute stays a plain one and is written back as read.
 */
public class SDPAttribute
{
    private String _name;
    private String _value;

    public SDPAttribute(String name, String value)
    {
        _name = name;
        _value = value;
    }

    /** The value after the colon, or null for a flag attribute. */
    protected String getValue()
    {
        return _value;
    }

    public static SDPAttribute parse(String s) throws Exception
    {
        // Trimming and an optional "a=" strip let a whole SDP line and the bare text after "a="
        // parse alike.
        s = s.trim();
        if (s.startsWith("a="))
        {
            s = s.substring(2);
        }
        // Split on the first colon only, so values holding colons, such as fingerprints, stay
        // whole.
        int colon = s.indexOf(':');
        String name = colon < 0 ? s : s.substring(0, colon);
        String value = colon < 0 ? null : s.substring(colon + 1);
        // Flag names match only without a value; with one they fall through to a plain attribute.
        if (value == null)
        {
            if (name.equals("rtcp-mux")) { return new SDPRtcpMuxAttribute(); }
            if (name.equals("sendrecv")) { return new SDPSendReceiveAttribute(); }
            return new SDPAttribute(name, null);
        }
        if (name.equals("rtpmap")) { return SDPRtpMapAttribute.parseValue(value); }
        if (name.equals("rtcp")) { return SDPRtcpAttribute.parseValue(value); }
        if (name.equals("ice-ufrag")) { return new SDPIceUfragAttribute(value); }
        if (name.equals("ice-pwd")) { return new SDPIcePasswordAttribute(value); }
        if (name.equals("candidate")) { return SDPCandidateAttribute.parseValue(value); }
        if (name.equals("crypto")) { return SDPCryptoAttribute.parseValue(value); }
        if (name.equals("fingerprint")) { return SDPFingerprintAttribute.parseValue(value); }
        if (name.equals("setup")) { return new SDPSetupAttribute(value); }
        return new SDPAttribute(name, value);
    }

    @Override
    public String toString()
    {
        // Subclasses pass a null value up and override getValue, so this reads their rebuilt
        // value; null means no colon.
        String value = getValue();
        return "a=" + _name + (value == null ? "" : ":" + value);
    }
}
