/*
 * Encodes and decodes the use_srtp TLS extension, stored in an extension dictionary under the key
 * string for type 14. The body is a 16-bit byte length of the profile list, each profile as a
 * 16-bit value, then the MKI as a length-prefixed opaque field. getUseSrtpExtension returns null
 * when the dictionary or entry is absent, while readUseSrtpExtension rejects malformed bodies with
 * a decode-error alert.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.IntegerExtensions;
import fm.NetworkBuffer;

class TLSSrtpUtils
{
    public static void addUseSrtpExtension(TLSDictionary<byte[]> extensions, TLSUseSrtpData useSRTPData)
                    throws Exception
    {
        // use_srtp extension type
        extensions.set(IntegerExtensions.toString(14), createUseSrtpExtension(useSRTPData));
    }

    public static byte[] createUseSrtpExtension(TLSUseSrtpData useSRTPData)
                            throws Exception
    {
        if (useSRTPData == null)
        {
            throw new Exception("Use-SRTP-data cannot be null.");
        }

        ByteOutputStream data = new ByteOutputStream();

        int[] protectionProfiles = useSRTPData.getProtectionProfiles();
        // The length counts bytes, not profiles: three profiles give 6.
        NetworkBuffer.write16(2 * ArrayExtensions.getLength(protectionProfiles), data);
        for (int i = 0; i < ArrayExtensions.getLength(protectionProfiles); ++i)
        {
            NetworkBuffer.write16(protectionProfiles[i], data);
        }

        NetworkBuffer.writeOpaque8(useSRTPData.getMki(), data);

        return data.toArray();
    }

    public static TLSUseSrtpData getUseSrtpExtension(TLSDictionary<byte[]> extensions)
                            throws Exception, TLSFatalAlert
    {
        // A missing dictionary is treated like a missing extension rather than an error.
        if (extensions == null)
        {
            return null;
        }

        // use_srtp extension type
        byte[] extensionData = extensions.get(IntegerExtensions.toString(14));
        if (extensionData == null)
        {
            return null;
        }

        return readUseSrtpExtension(extensionData);
    }

    public static TLSUseSrtpData readUseSrtpExtension(byte[] extensionData)
                            throws Exception, TLSFatalAlert
    {
        if (extensionData == null)
        {
            throw new Exception("Extension value cannot be null.");
        }

        ByteInputStream input = new ByteInputStream(extensionData);

        // All lengths are calculated in octets
        int lengthProtectionProfiles = NetworkBuffer.read16(input);

        // Zero or an odd length cannot hold whole 16-bit profiles; a length of 4 yields two
        // profiles, while 3 fails.
        if (lengthProtectionProfiles < 2 || (lengthProtectionProfiles & 1) != 0)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }

        // A byte length of 6 gives an array of three profiles, read in wire order.
        int[] protectionProfiles = new int[lengthProtectionProfiles / 2];
        for (int i = 0; i < ArrayExtensions.getLength(protectionProfiles); ++i)
        {
            protectionProfiles[i] = NetworkBuffer.read16(input);
        }

        byte[] mki = NetworkBuffer.readOpaque8(input);

        TLSProtocol.assertEmpty(input);

        return new TLSUseSrtpData(protectionProfiles, mki);
    }
}
