package fm.icelink;

import static org.junit.Assert.*;

import fm.NullableInteger;
import org.junit.Test;

// Offers/answers and candidates as JSON, through the given Serializer.
public class SerializerTest
{
	private static final String HOST = "candidate:1 1 udp 2130706431 127.0.0.1 5000 typ host";
	private static final String RELAY = "a=candidate:3 1 udp 16777215 198.51.100.2 5002 typ relay raddr 198.51.100.1 rport 5001";

	private static Candidate candidate(String attribute, int index)
	{
		Candidate candidate = new Candidate();
		candidate.setSdpCandidateAttribute(attribute);
		candidate.setSdpMediaIndex(new NullableInteger(index));
		return candidate;
	}

	@Test
	public void offerAnswerRoundTripKeepsEveryValue() throws Exception
	{
		String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=\"Caf\u00e9\" \\ \u4e2d\u6587\t\u0001\r\n";
		OfferAnswer offer = new OfferAnswer();
		offer.setSdpMessage(sdp);
		offer.setTieBreaker("7f3a-\"tb\"");
		offer.setIsOffer(true);
		OfferAnswer copy = OfferAnswer.fromJson(OfferAnswer.toJson(offer));
		assertEquals(sdp, copy.getSdpMessage());
		assertEquals("7f3a-\"tb\"", copy.getTieBreaker());
		assertTrue(copy.getIsOffer());
	}

	@Test
	public void candidateRoundTripPrefixesTheAttributeOnce() throws Exception
	{
		Candidate copy = Candidate.fromJson(Candidate.toJson(candidate("candidate:2 1 udp 1694498815 203.0.113.7 40000 typ srflx raddr 10.0.0.2 rport 5000", 1)));
		assertEquals("a=candidate:2 1 udp 1694498815 203.0.113.7 40000 typ srflx raddr 10.0.0.2 rport 5000", copy.getSdpCandidateAttribute());
		assertEquals(1, copy.getSdpMediaIndex().getValue());
		assertEquals(copy.getSdpCandidateAttribute(), Candidate.fromJson(Candidate.toJson(copy)).getSdpCandidateAttribute());
		assertFalse(Candidate.fromJson("{\"sdpCandidateAttribute\":\"" + HOST + "\"}").getSdpMediaIndex().getHasValue());
	}

	@Test
	public void candidateTypeFollowsTheTypToken()
	{
		assertEquals(CandidateType.Private, candidate(HOST, 0).getType());
		assertEquals(CandidateType.Public, candidate("a=candidate:2 1 udp 1694498815 203.0.113.7 40000 typ srflx raddr 10.0.0.2 rport 5000", 0).getType());
		assertEquals(CandidateType.Public, candidate("a=candidate:4 1 udp 1862270975 198.51.100.3 5003 typ prflx", 0).getType());
		assertEquals(CandidateType.Relay, candidate(RELAY, 0).getType());
	}

	@Test
	public void candidateArrayRoundTrip() throws Exception
	{
		Candidate[] copy = Serializer.deserializeCandidateArray(Serializer.serializeCandidateArray(new Candidate[] { candidate(HOST, 0), candidate(RELAY, 2) }));
		assertEquals(2, copy.length);
		assertEquals("a=" + HOST, copy[0].getSdpCandidateAttribute());
		assertEquals(0, copy[0].getSdpMediaIndex().getValue());
		assertEquals(RELAY, copy[1].getSdpCandidateAttribute());
		assertEquals(2, copy[1].getSdpMediaIndex().getValue());
		assertEquals(0, Serializer.deserializeCandidateArray("[]").length);
	}

	@Test
	public void candidateTypesAndModesRoundTripAndUnknownOnesAreRefused() throws Exception
	{
		CandidateType[] types = { CandidateType.Relay, CandidateType.Private, CandidateType.Public };
		assertArrayEquals(types, Serializer.deserializeCandidateTypeArray(Serializer.serializeCandidateTypeArray(types)));
		CandidateMode[] modes = { CandidateMode.Late, CandidateMode.Early };
		assertArrayEquals(modes, Serializer.deserializeCandidateModeArray(Serializer.serializeCandidateModeArray(modes)));
		assertThrows(Exception.class, () -> Serializer.deserializeCandidateType("\"host\""));
		assertThrows(Exception.class, () -> Serializer.deserializeCandidateTypeArray("[\"private\",\"tcp\"]"));
		assertThrows(Exception.class, () -> Serializer.deserializeCandidateMode("\"Early\""));
	}

	@Test
	public void malformedJsonIsRefused()
	{
		assertThrows(Exception.class, () -> OfferAnswer.fromJson("{\"sdpMessage\":\"v=0\""));
		assertThrows(Exception.class, () -> OfferAnswer.fromJson("{\"isOffer\":true,}"));
		assertThrows(Exception.class, () -> Candidate.fromJson("candidate:1"));
		assertThrows(Exception.class, () -> Serializer.deserializeCandidateArray("[{\"sdpMediaIndex\":0}"));
	}
}
