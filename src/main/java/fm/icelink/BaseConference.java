/*
 * Mutable settings with defaults: Late candidate mode, an early-candidates timeout of 1000, no
 * suppression, and -1 for both RTP port bounds. Server addresses and streams have package-private
 * setters; the other settings have public ones. copyFrom carries the other settings from one
 * instance to another by reference. parseAddress is a static helper that splits a server address
 * into host and port.
 */
package fm.icelink;

import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;

/**
 * The settings shared by a Conference and each of its links: servers, streams, relay
 * credentials, DTLS certificate, candidate handling, RTP port range and virtual adapters.
 */
public abstract class BaseConference extends Dynamic
{
	private String[] _serverAddresses;
	private Stream[] _streams;
	private String _relayUsername;
	private String _relayRealm;
	private String _relayPassword;
	private Certificate _dtlsCertificate;
	private CandidateMode _candidateMode = CandidateMode.Late;
	private int _earlyCandidatesTimeout = 1000;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	// -1 for both bounds lets the system pick the port.
	private int _rtpPortMin = -1;
	private int _rtpPortMax = -1;
	private VirtualAdapter[] _virtualAdapters;

	public String[] getServerAddresses() { return _serverAddresses; }
	/**
	 * Package-private, so only code in fm.icelink can replace the servers.
	 */
	void setServerAddresses(String[] value) { _serverAddresses = value; }
	public Stream[] getStreams() { return _streams; }
	/**
	 * Package-private, like the server-address setter.
	 */
	void setStreams(Stream[] value) { _streams = value; }
	public String getRelayUsername() { return _relayUsername; }
	public void setRelayUsername(String value) { _relayUsername = value; }
	public String getRelayRealm() { return _relayRealm; }
	public void setRelayRealm(String value) { _relayRealm = value; }
	public String getRelayPassword() { return _relayPassword; }
	public void setRelayPassword(String value) { _relayPassword = value; }
	public Certificate getDtlsCertificate() { return _dtlsCertificate; }
	public void setDtlsCertificate(Certificate value) { _dtlsCertificate = value; }
	public CandidateMode getCandidateMode() { return _candidateMode; }
	public void setCandidateMode(CandidateMode value) { _candidateMode = value; }
	public int getEarlyCandidatesTimeout() { return _earlyCandidatesTimeout; }
	public void setEarlyCandidatesTimeout(int value) { _earlyCandidatesTimeout = value; }
	public boolean getSuppressPrivateCandidates() { return _suppressPrivateCandidates; }
	public void setSuppressPrivateCandidates(boolean value) { _suppressPrivateCandidates = value; }
	public boolean getSuppressPublicCandidates() { return _suppressPublicCandidates; }
	public void setSuppressPublicCandidates(boolean value) { _suppressPublicCandidates = value; }
	public boolean getSuppressRelayCandidates() { return _suppressRelayCandidates; }
	public void setSuppressRelayCandidates(boolean value) { _suppressRelayCandidates = value; }
	public int getRtpPortMin() { return _rtpPortMin; }
	public void setRtpPortMin(int value) { _rtpPortMin = value; }
	public int getRtpPortMax() { return _rtpPortMax; }
	public void setRtpPortMax(int value) { _rtpPortMax = value; }
	public VirtualAdapter[] getVirtualAdapters() { return _virtualAdapters; }
	public void setVirtualAdapters(VirtualAdapter[] value) { _virtualAdapters = value; }

	/**
	 * Takes the conference's settings over to a link. Server addresses and streams are left out:
	 * the link already has them, the servers perhaps shuffled.
	 */
	void copyFrom(BaseConference conference)
	{
		_relayUsername = conference.getRelayUsername();
		_relayRealm = conference.getRelayRealm();
		_relayPassword = conference.getRelayPassword();
		// The certificate object is shared with the conference, not cloned.
		_dtlsCertificate = conference.getDtlsCertificate();
		_candidateMode = conference.getCandidateMode();
		_earlyCandidatesTimeout = conference.getEarlyCandidatesTimeout();
		_suppressPrivateCandidates = conference.getSuppressPrivateCandidates();
		_suppressPublicCandidates = conference.getSuppressPublicCandidates();
		_suppressRelayCandidates = conference.getSuppressRelayCandidates();
		_rtpPortMin = conference.getRtpPortMin();
		_rtpPortMax = conference.getRtpPortMax();
		// The array is shared rather than copied, so a later change to an element shows in both.
		_virtualAdapters = conference.getVirtualAdapters();
	}

	/**
	 * Splits "host:port" or "[IPv6]:port"; without a port (a bare IPv6 address included) the
	 * STUN default 3478 of RFC 5389 is used.
	 */
	static void parseAddress(String address, Holder<String> ipAddress, IntegerHolder port)
	{
		String host = address;
		String portText = null;
		// In both forms the last colon is the one that can start a port.
		int colon = address.lastIndexOf(':');
		// Bracketed form: the host is the text inside the brackets, and a port is read only when
		// the last colon comes after ']'. Example: "[::1]:5000" gives "::1" and 5000; "[::1]" has
		// its last colon at index 2, before ']' at 4, so it gives "::1" and 3478.
		if (address.startsWith("["))
		{
			int close = address.indexOf(']');
			host = address.substring(1, close);
			portText = colon > close ? address.substring(colon + 1) : null;
		}
		else if (colon >= 0 && address.indexOf(':') == colon)
		{
			host = address.substring(0, colon);
			portText = address.substring(colon + 1);
		}
		ipAddress.setValue(host);
		// Port text that is not a number, including the empty text after a trailing colon, throws
		// NumberFormatException.
		port.setValue(portText == null ? 3478 : Integer.parseInt(portText));
	}
}
