/*
 * Validated holder for an SRTP protection-profile list and an MKI, as carried in the use_srtp
 * extension; the constructor sets both fields once.
 */
package fm.icelink;

import fm.ArrayExtensions;

class TLSUseSrtpData
{
    private int[] _protectionProfiles;
    public int[] getProtectionProfiles()
    {
        return _protectionProfiles;
    }
    private void setProtectionProfiles(int[] value)
    {
        _protectionProfiles = value;
    }

    private byte[] _mki;
    public byte[] getMki()
    {
        return _mki;
    }
    private void setMki(byte[] value)
    {
        _mki = value;
    }

    public TLSUseSrtpData(int[] protectionProfiles, byte[] mki)
                            throws Exception
    {
        // Allows 1 to 32767 profiles, so the byte length at two per profile fits a 16-bit field:
        // 32767 profiles give 65534.
        if (protectionProfiles == null || ArrayExtensions.getLength(protectionProfiles) < 1 || ArrayExtensions.getLength(protectionProfiles) >= (1 << 15))
        {
            throw new Exception("Protection profiles list must have length from 1 to (2^15 - 1)");
        }
        // A null MKI becomes an empty array, so encoders never receive null.
        if (mki == null)
        {
            mki = new byte[0];
        }
        else if (ArrayExtensions.getLength(mki) > 255)
        {
            throw new Exception("MKI cannot be longer than 255 bytes.");
        }

        setProtectionProfiles(protectionProfiles);
        setMki(mki);
    }
}
