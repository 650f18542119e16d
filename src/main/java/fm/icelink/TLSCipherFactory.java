package fm.icelink;

/**
 * Makes the record cipher of a suite, keyed from the key block (RFC 4346, 6.3).
 */
class TLSCipherFactory
{
    public TLSCipher createCipher(TLSContext context, int encryptionAlgorithm, int macAlgorithm) throws TLSFatalAlert
    {
        // Encryption 8 and 9 are AES_128_CBC and AES_256_CBC, MAC 2 is hmac_sha1.
        if ((encryptionAlgorithm != 8 && encryptionAlgorithm != 9) || macAlgorithm != 2)
        {
            throw new TLSFatalAlert(TLSAlertDescription.InternalError);
        }
        // AES-128 layout: client MAC 0-20, server MAC 20-40, client key 40-56, server key 56-72,
        // for 72 bytes. AES-256 needs 104.
        int keySize = (encryptionAlgorithm == 8) ? 16 : 32;
        // MAC secrets, then keys, client's first; TLS 1.1 derives no IVs as every record carries its own.
        byte[] keyBlock = TLSProtocol.calculateKeyBlock(context, 40 + 2 * keySize);
        TLSMac clientMac = new TLSSha1Mac(context);
        TLSMac serverMac = new TLSSha1Mac(context);
        clientMac.setSecret(java.util.Arrays.copyOfRange(keyBlock, 0, 20));
        serverMac.setSecret(java.util.Arrays.copyOfRange(keyBlock, 20, 40));
        byte[] clientKey = java.util.Arrays.copyOfRange(keyBlock, 40, 40 + keySize);
        byte[] serverKey = java.util.Arrays.copyOfRange(keyBlock, 40 + keySize, 40 + 2 * keySize);
        // Each end writes with its own side's secrets and reads with the peer's.
        if (context.isServer())
        {
            return new TLSCipher(context, serverMac, serverKey, clientMac, clientKey);
        }
        return new TLSCipher(context, clientMac, clientKey, serverMac, serverKey);
    }
}
