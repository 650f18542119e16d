/*
 * Checks two conversions. First, BaseConference.parseAddress splits a server string into host and
 * port. Second, Stream.toICEMediaStream and fromICEMediaStream take streams there and back,
 * including how dynamic payload types are numbered across streams and how streams and formats are
 * matched against the negotiated result.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.Holder;
import fm.IntegerHolder;
import org.junit.Test;

// Conference settings turned into what a link and its agent use: server addresses, and streams
// made into ICE media streams the way Link.getMediaStreams does, then back as negotiated streams.
public class ConferenceSettingsTest
{
	/**
	 * Runs parseAddress with output holders, then compares the host and port it wrote.
	 */
	private static void assertAddress(String ipAddress, int port, String address)
	{
		Holder<String> ipAddressHolder = new Holder<String>(null);
		IntegerHolder portHolder = new IntegerHolder(0);
		BaseConference.parseAddress(address, ipAddressHolder, portHolder);
		assertEquals(ipAddress, ipAddressHolder.getValue());
		assertEquals(port, portHolder.getValue());
	}

	@Test
	public void serverAddressesSplitIntoHostAndPort()
	{
		assertAddress("127.0.0.1", 3479, "127.0.0.1:3479");
		// Without a port, both a host name and a bare IPv6 address get 3478, and the bracketed
		// IPv6 form loses its brackets.
		assertAddress("stun.example.org", 3478, "stun.example.org");
		assertAddress("::1", 5000, "[::1]:5000");
		assertAddress("fe80::1", 3478, "fe80::1");
	}

	@Test
	public void streamsTakeDynamicPayloadTypesAndComeBackNegotiated() throws Exception
	{
		Stream audio = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, 2), new StreamFormat("PCMU", 8000));
		Stream video = new Stream(StreamType.Video, new StreamFormat("VP8", 90000));
		video.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Aes128Weak });
		// Carries the next free payload type between calls; each call writes back the value after
		// the last type it assigned.
		IntegerHolder next = new IntegerHolder(0);
		ICEMediaStream audioMedia = Stream.toICEMediaStream(audio, 96, next, new TransportAddress[0], 0);
		ICEMediaStream videoMedia = Stream.toICEMediaStream(video, next.getValue(), next, new TransportAddress[0], 1);
		// Audio starting at 96 numbers opus 96 and PCMU 97, leaving 98; video starts there, takes
		// 98 for VP8 and leaves 99.
		assertEquals(99, next.getValue());
		assertEquals("audio", audioMedia.getSdpMediaType());
		assertEquals(97, audioMedia.getMediaFormats()[1].getRtpPayloadType());
		// The channel count of 2 in the opus format becomes the encoding parameters string.
		assertEquals("2", audioMedia.getMediaFormats()[0].getEncodingParameters());
		assertEquals(98, videoMedia.getMediaFormats()[0].getRtpPayloadType());
		// DTLS is offered only while every encryption mode is Default.
		assertTrue(audioMedia.getOfferDtls());
		assertFalse(videoMedia.getOfferDtls());

		Stream[] negotiated = { Stream.fromICEMediaStream(audioMedia), Stream.fromICEMediaStream(videoMedia) };
		// Each original stream finds its own negotiated counterpart: video the second entry, audio
		// the first.
		assertSame(negotiated[1], video.getMatchingNegotiatedStream(negotiated));
		assertSame(negotiated[0], audio.getMatchingNegotiatedStream(negotiated));
		assertArrayEquals(new EncryptionMode[] { EncryptionMode.Aes128Weak }, negotiated[1].getEncryptionModes());
		assertEquals(96, negotiated[0].getFormat().getPayloadType());
		// Link.sendRTP finds the payload type by encoding, clock rate and channels.
		assertEquals(97, new StreamFormat("pcmu", 8000).getMatchingNegotiatedFormat(negotiated[0].getFormats()).getPayloadType());
		assertEquals(96, audio.getFormats()[0].getMatchingNegotiatedFormat(negotiated[0].getFormats()).getPayloadType());
		// Opus declared without a channel count does not match the negotiated two-channel opus, so
		// the lookup returns null.
		assertNull(new StreamFormat("opus", 48000).getMatchingNegotiatedFormat(negotiated[0].getFormats()));
	}
}
