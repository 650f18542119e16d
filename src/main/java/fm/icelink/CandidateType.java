package fm.icelink;

/**
 * The kind of a candidate: a local interface, a server-reflexive (or peer-reflexive) address, or a relay.
 */
public enum CandidateType
{
	/**
	 * Candidate.getType maps SDP types onto these.
	 */
	Private, Public, Relay
}
