/*
 * Checks that SDPMessage parses an offer with two media sections back into the exact same text and
 * exposes typed attributes, that a message built in code writes fingerprint and IPv6 rtcp lines in
 * the expected forms, and that a message with only v= and s= lines is refused.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class SDPMessageTest
{
    private static final String Offer = "v=0\r\n"
        + "o=- 4611731400430051336 2 IN IP4 127.0.0.1\r\n"
        + "s=IceLink\r\n"
        + "t=0 0\r\n"
        + "a=group:BUNDLE audio video\r\n"
        + "m=audio 1 RTP/SAVPF 111 0\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=rtcp:1 IN IP4 0.0.0.0\r\n"
        + "a=ice-ufrag:Xy+7/AbCdEfGhIjK\r\n"
        + "a=ice-pwd:abcdefghijklmnopqrstuvwx\r\n"
        + "a=sendrecv\r\n"
        + "a=rtcp-mux\r\n"
        + "a=fingerprint:sha-256 0A:1B:2C:3D:4E:5F:60:71:82:93:A4:B5:C6:D7:E8:F9:0A:1B:2C:3D:4E:5F:60:71:82:93:A4:B5:C6:D7:E8:F9\r\n"
        + "a=setup:actpass\r\n"
        + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd|2^31\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n"
        + "a=rtpmap:0 PCMU/8000\r\n"
        + "a=candidate:1 1 udp 2130706431 192.168.1.2 50000 typ host generation 0\r\n"
        + "a=candidate:2 1 udp 1694498815 203.0.113.7 61000 typ srflx raddr 192.168.1.2 rport 50000\r\n"
        + "m=video 1 RTP/SAVPF 100\r\n"
        + "c=IN IP6 ::1\r\n"
        + "a=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd\r\n"
        + "a=rtpmap:100 VP8/90000\r\n"
        + "a=candidate:3 1 udp 16777215 198.51.100.1 3478 typ relay raddr 203.0.113.7 rport 61000\r\n";

    @Test
    public void offerParsesAndWritesBackTheSameText() throws Exception
    {
        SDPMessage message = SDPMessage.parse(Offer);
        // Exact equality means parsing keeps every line, its order and its formatting.
        assertEquals(Offer, message.toString());
        SDPMediaDescription[] media = message.getMediaDescriptions();
        assertEquals(2, media.length);
        assertEquals("video", media[1].getMedia().getMediaType());
        // The c= line is not an attribute, so index 0 is a=rtcp, 1 ice-ufrag, 6 setup, 7 crypto, 8
        // and 9 the rtpmaps, and 10 and 11 the candidates.
        SDPAttribute[] audio = media[0].getMediaAttributes();
        assertEquals("Xy+7/AbCdEfGhIjK", ((SDPIceUfragAttribute)audio[1]).getUfrag());
        assertEquals(SDPSetup.getActPass(), ((SDPSetupAttribute)audio[6]).getSetup());
        SDPCryptoAttribute crypto = (SDPCryptoAttribute)audio[7];
        assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
        // The inline value splits into a 16-byte key and a salt whose last byte is checked.
        assertEquals(16, crypto.getKey().length);
        assertEquals(29, crypto.getSalt()[13]);
        SDPRtpMapAttribute opus = (SDPRtpMapAttribute)audio[8];
        assertEquals("2", opus.getEncodingParameters());
        // PCMU has no encoding parameters, so this is null, not empty.
        assertNull(((SDPRtpMapAttribute)audio[9]).getEncodingParameters());
        SDPCandidateAttribute srflx = (SDPCandidateAttribute)audio[11];
        assertEquals(1694498815L, srflx.getPriority());
        assertEquals(SDPCandidateType.getServerReflexive(), srflx.getCandidateType());
        assertEquals(50000, srflx.getRelatedPort());
        // Reparsing one attribute's text plus CRLF gives the same attribute class.
        assertEquals(audio[10].getClass(), SDPAttribute.parse(audio[10].toString() + "\r\n").getClass());
    }

    @Test
    public void builtDescriptionUsesRfcForms() throws Exception
    {
        SDPMessage message = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
        SDPMediaDescription media = new SDPMediaDescription(new SDPRtpAvpMedia("audio", 0, SDPRtpAvpMedia.getRTPAVPFTransportProtocol(), new int[] { 0, 8 }));
        media.addMediaAttribute(new SDPFingerprintAttribute("sha-256", "0a1b2c"));
        media.addMediaAttribute(new SDPRtcpAttribute(1, "::1"));
        message.addMediaDescription(media);
        String text = message.toString();
        // Lowercase fingerprint hex is written uppercase with a colon per byte, and the IPv6
        // address gets IN IP6.
        assertTrue(text, text.endsWith("m=audio 0 RTP/AVPF 0 8\r\na=fingerprint:sha-256 0A:1B:2C\r\na=rtcp:1 IN IP6 ::1\r\n"));
        assertEquals(text, SDPMessage.parse(text).toString());
        // A message with only v= and s= lines must make parse throw.
        try { SDPMessage.parse("v=0\r\ns=x\r\n"); fail(); } catch (Exception expected) { }
    }
}
