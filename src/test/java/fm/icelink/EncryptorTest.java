/*
 * Checks the SRTP Encryptor against the RFC 3711 Appendix B vectors, round-trips RTP and RTCP
 * between a sender and a receiver built with the same key pairs in swapped order, and requires a
 * one-bit change to make decryption throw.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import java.util.Date;
import org.junit.Test;

public class EncryptorTest
{
    private static byte[] hex(String s) { return BitAssistant.getHexBytes(s); }

    @Test
    public void keystreamAndKeyDerivationMatchRfc3711AppendixB() throws Exception
    {
        // B.2: AES-CM keystream for the session key and salt, SSRC 0 and index 0.
        byte[] keystream = Encryptor.keystream(hex("2B7E151628AED2A6ABF7158809CF4F3C"), hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD0000"), 48);
        // 48 bytes is three AES blocks of keystream.
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4FCA894C0"), keystream);
        // B.3: session keys from the master key and salt.
        byte[][] keys = Encryptor.deriveKeys(hex("E1F97A0D3E018BE0D64FA32C06DE4139"), hex("0EC675AD498AFEEBB6960B3AABE6"));
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), keys[0]);
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"), keys[1]);
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), keys[2]);
    }

    @Test
    public void protectedPacketsAreReadBackWithSwappedKeys() throws Exception
    {
        for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong })
        {
            byte[] k1 = Crypto.secureRandom(16), s1 = Crypto.secureRandom(14), k2 = Crypto.secureRandom(16), s2 = Crypto.secureRandom(14);
            Encryptor sender = new Encryptor(mode, k1, s1, k2, s2);
            // Swapping the two key and salt pairs lets the receiver read what the sender writes.
            Encryptor receiver = new Encryptor(mode, k2, s2, k1, s1);
            // The sequence number wraps between the two packets, so the rollover counter moves.
            for (int sequenceNumber : new int[] { 65535, 0 })
            {
                RTPPacket packet = new RTPPacket("media payload".getBytes());
                packet.setSequenceNumber(sequenceNumber);
                packet.setSynchronizationSource(1234);
                byte[] data = sender.encryptRTP(packet);
                // 12-byte header plus the 13-byte payload plus the tag, 4 bytes for Aes128Weak and
                // 10 for the others, so Default gives 35.
                assertEquals(12 + 13 + (mode == EncryptionMode.Aes128Weak ? 4 : 10), data.length);
                // Only NullStrong leaves the payload readable in the output.
                assertEquals(mode != EncryptionMode.NullStrong, !new String(data).contains("media payload"));
                // Reading the packet as the wrong kind yields null rather than an exception.
                assertNull(receiver.decryptRTCP(data));
                RTPPacket read = receiver.decryptRTP(data);
                // Reading sequence 0 after 65535 needs the receiver to have followed the rollover.
                assertEquals(sequenceNumber, read.getSequenceNumber());
                assertArrayEquals("media payload".getBytes(), read.getPayload());
            }
            RTCPByePacket bye = new RTCPByePacket(new long[] { 1234 });
            bye.setReasonForLeaving("done");
            byte[] data = sender.encryptRTCP(new RTCPPacket[] { new RTCPSrPacket(1234, new Date(), 5, 6, 7), bye });
            assertNull(receiver.decryptRTP(data));
            RTCPPacket[] read = receiver.decryptRTCP(data);
            assertEquals("done", ((RTCPByePacket)read[1]).getReasonForLeaving());
            assertEquals(6, ((RTCPSrPacket)read[0]).getPacketCount());
        }
    }

    @Test
    public void packetWithChangedByteIsRefused() throws Exception
    {
        byte[] k = Crypto.secureRandom(16), s = Crypto.secureRandom(14);
        // One key and salt serve both directions, so sender and receiver need no swap.
        Encryptor sender = new Encryptor(EncryptionMode.Default, k, s, k, s);
        Encryptor receiver = new Encryptor(EncryptionMode.Default, k, s, k, s);
        RTPPacket packet = new RTPPacket(new byte[20]);
        packet.setSequenceNumber(1);
        byte[] rtp = sender.encryptRTP(packet);
        byte[] rtcp = sender.encryptRTCP(new RTCPPacket[] { new RTCPPliPacket(99) });
        // Byte 15 lies in the RTP payload past the 12-byte header; each changed packet must make
        // decryption throw rather than return data.
        rtp[15] ^= 1;
        rtcp[9] ^= 1;
        try { receiver.decryptRTP(rtp); fail(); } catch (Exception expected) { }
        try { receiver.decryptRTCP(rtcp); fail(); } catch (Exception expected) { }
    }
}
