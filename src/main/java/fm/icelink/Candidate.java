package fm.icelink;

import fm.NullableInteger;

/**
 * A candidate to trade with the peer: its SDP candidate attribute and the index of its stream.
 */
public class Candidate
{
	private String _sdpCandidateAttribute;
	/**
	 * Starts as an empty NullableInteger, not null.
	 */
	private NullableInteger _sdpMediaIndex = new NullableInteger();
	public String getSdpCandidateAttribute() { return _sdpCandidateAttribute; }
	public void setSdpCandidateAttribute(String value) { _sdpCandidateAttribute = value; }
	public NullableInteger getSdpMediaIndex() { return _sdpMediaIndex; }
	public void setSdpMediaIndex(NullableInteger value) { _sdpMediaIndex = value; }

	/**
	 * Read from the "typ" token of the attribute (RFC 5245, 15.1): server- and peer-reflexive are
	 * Public, relayed is Relay, anything else Private.
	 */
	public CandidateType getType()
	{
		String type = null;
		// A null attribute is read as empty and comes out Private.
		String[] tokens = (_sdpCandidateAttribute == null ? "" : _sdpCandidateAttribute.trim()).split("\\s+");
		// Stops one short, so a "typ" with no token after it is ignored.
		for (int i = 0; i < tokens.length - 1; i++)
		{
			if (tokens[i].equals("typ"))
			{
				type = tokens[i + 1];
				break;
			}
		}
		if (SDPCandidateType.getServerReflexive().equals(type) || SDPCandidateType.getPeerReflexive().equals(type))
		{
			return CandidateType.Public;
		}
		// Host, unknown and missing types all fall to Private.
		return SDPCandidateType.getRelayed().equals(type) ? CandidateType.Relay : CandidateType.Private;
	}

	public static String toJson(Candidate candidate)
	{
		return Serializer.serializeCandidate(candidate);
	}

	public static Candidate fromJson(String json) throws Exception
	{
		return Serializer.deserializeCandidate(json);
	}
}
