/*
 * Converts a crypto line to a tag, a suite, separate key and salt arrays and the trailing text,
 * and back again. parseValue decodes key||salt from base64 and splits it. getValue joins key then
 * salt, re-encodes them and appends the kept text, so both arrays must be set by parse or
 * setKeySalt before the attribute is written.
 */
package fm.icelink;

import java.util.Base64;

/**
 * "a=crypto:tag suite inline:base64(key||salt)[|lifetime][|mki] [session-params]" (RFC 4568
 * section 9.1). The salt is the last 14 bytes (112 bits); what follows the key is kept as read.
 */
public class SDPCryptoAttribute extends SDPAttribute
{
    private int _tag;
    private String _cryptoSuite;
    private byte[] _key;
    private byte[] _salt;
    private String _rest = "";

    public SDPCryptoAttribute(int tag, String cryptoSuite)
    {
        super("crypto", null);
        _tag = tag;
        _cryptoSuite = cryptoSuite;
    }

    public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
    {
        _key = key;
        _salt = salt;
        return this;
    }

    static SDPCryptoAttribute parseValue(String value) throws Exception
    {
        // Limit 3 keeps the inline key information and any session parameters together in p[2].
        String[] p = value.trim().split(" +", 3);
        if (p.length < 3 || !p[2].startsWith("inline:"))
        {
            throw new Exception("Invalid crypto attribute: " + value);
        }
        SDPCryptoAttribute a = new SDPCryptoAttribute(Integer.parseInt(p[0]), p[1]);
        String keyInfo = p[2].substring(7);
        int end = 0;
        // The base64 text ends at the first '|', ';' or space. For example,
        // "inline:XXXX|2^20|1:32" decodes XXXX and keeps "|2^20|1:32" to be written back.
        while (end < keyInfo.length() && "|; ".indexOf(keyInfo.charAt(end)) < 0) { end++; }
        byte[] keySalt = Base64.getDecoder().decode(keyInfo.substring(0, end));
        // A 30-byte value, such as a 16-byte AES-128 key plus the salt, splits into key bytes 0 to
        // 15 and salt bytes 16 to 29. Fourteen bytes or fewer would leave no key, so such a value
        // is rejected.
        if (keySalt.length <= 14)
        {
            throw new Exception("Invalid crypto key: " + value);
        }
        a._rest = keyInfo.substring(end);
        return a.setKeySalt(java.util.Arrays.copyOf(keySalt, keySalt.length - 14), java.util.Arrays.copyOfRange(keySalt, keySalt.length - 14, keySalt.length));
    }

    @Override
    protected String getValue()
    {
        byte[] keySalt = java.util.Arrays.copyOf(_key, _key.length + _salt.length);
        System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
        return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt) + _rest;
    }

    public int getTag() { return _tag; }
    public void setTag(int value) { _tag = value; }
    public String getCryptoSuite() { return _cryptoSuite; }
    public byte[] getKey() { return _key; }
    public byte[] getSalt() { return _salt; }
}
