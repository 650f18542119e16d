package fm.icelink;

/**
 * A candidate that arrived from a peer through a SignalProvider.
 */
public class ReceiveCandidateArgs
{
	/**
	 * Plain mutable holder; both fields are null until their setters run.
	 */
	private Candidate _candidate;
	private String _peerId;
	public Candidate getCandidate() { return _candidate; }
	public void setCandidate(Candidate value) { _candidate = value; }
	public String getPeerId() { return _peerId; }
	public void setPeerId(String value) { _peerId = value; }
}
