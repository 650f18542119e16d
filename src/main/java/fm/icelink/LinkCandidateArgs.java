/*
 * Event arguments that carry one local candidate, with the link and conference it is raised for,
 * to the handler that sends it to the peer.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * A local candidate to send to the peer.
 */
public class LinkCandidateArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private Candidate _candidate;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public Candidate getCandidate() { return _candidate; }
	public void setCandidate(Candidate value) { _candidate = value; }
}
