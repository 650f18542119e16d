/*
 * Holds the values one server handshake gathers: the server and its context, the client's offers
 * and the server's choices, extensions, key exchange, credentials and client certificate details.
 * All are plain fields behind getters and setters with no checks, so what is stored and when is
 * left to the code that fills it.
 */
package fm.icelink;

class DTLSServerHandshakeState
{
	/**
	 * Integer choices start at -1, object fields at null and both flags at false; the client
	 * extensions and offered arrays are not set here and keep Java's null default.
	 */
	public DTLSServerHandshakeState()
	{
		this.setServer(null);
		this.setServerContext(null);
		this.setSelectedCipherSuite(-1);
		this.setSelectedCompressionMethod(-1);
		this.setSecureRenegotiation(false);
		this.setExpectSessionTicket(false);
		this.setServerExtensions(null);
		this.setKeyExchange(null);
		this.setServerCredentials(null);
		this.setCertificateRequest(null);
		this.setClientCertificateType(-1);
		this.setClientCertificate(null);
	}

	private fm.icelink.TLSCertificateRequest _certificateRequest;
	public fm.icelink.TLSCertificateRequest getCertificateRequest()
	{
		return _certificateRequest;
	}
	public void setCertificateRequest(fm.icelink.TLSCertificateRequest value)
	{
		_certificateRequest = value;
	}

	private fm.icelink.TLSCertificate _clientCertificate;
	public fm.icelink.TLSCertificate getClientCertificate()
	{
		return _clientCertificate;
	}
	public void setClientCertificate(fm.icelink.TLSCertificate value)
	{
		_clientCertificate = value;
	}

	/**
	 * Starts at -1 from the constructor; nothing here checks the value set later.
	 */
	private int _clientCertificateType;
	public int getClientCertificateType()
	{
		return _clientCertificateType;
	}
	public void setClientCertificateType(int value)
	{
		_clientCertificateType = value;
	}

	private fm.icelink.TLSDictionary<byte[]> _clientExtensions;
	public fm.icelink.TLSDictionary<byte[]> getClientExtensions()
	{
		return _clientExtensions;
	}
	public void setClientExtensions(fm.icelink.TLSDictionary<byte[]> value)
	{
		_clientExtensions = value;
	}

	private boolean _expectSessionTicket;
	public boolean getExpectSessionTicket()
	{
		return _expectSessionTicket;
	}
	public void setExpectSessionTicket(boolean value)
	{
		_expectSessionTicket = value;
	}

	private fm.icelink.TLSKeyExchange _keyExchange;
	public fm.icelink.TLSKeyExchange getKeyExchange()
	{
		return _keyExchange;
	}
	public void setKeyExchange(fm.icelink.TLSKeyExchange value)
	{
		_keyExchange = value;
	}

	/**
	 * Stays null until set, including after construction.
	 */
	private int[] _offeredCipherSuites;
	public int[] getOfferedCipherSuites()
	{
		return _offeredCipherSuites;
	}
	public void setOfferedCipherSuites(int[] value)
	{
		_offeredCipherSuites = value;
	}

	private int[] _offeredCompressionMethods;
	public int[] getOfferedCompressionMethods()
	{
		return _offeredCompressionMethods;
	}
	public void setOfferedCompressionMethods(int[] value)
	{
		_offeredCompressionMethods = value;
	}

	private boolean _secureRenegotiation;
	public boolean getSecureRenegotiation()
	{
		return _secureRenegotiation;
	}
	public void setSecureRenegotiation(boolean value)
	{
		_secureRenegotiation = value;
	}

	/**
	 * Starts at -1; nothing here checks it against the offered suites.
	 */
	private int _selectedCipherSuite;
	public int getSelectedCipherSuite()
	{
		return _selectedCipherSuite;
	}
	public void setSelectedCipherSuite(int value)
	{
		_selectedCipherSuite = value;
	}

	private int _selectedCompressionMethod;
	public int getSelectedCompressionMethod()
	{
		return _selectedCompressionMethod;
	}
	public void setSelectedCompressionMethod(int value)
	{
		_selectedCompressionMethod = value;
	}

	/**
	 * The DTLSServer this state goes with; null until set.
	 */
	private DTLSServer _server;
	public DTLSServer getServer()
	{
		return _server;
	}
	public void setServer(DTLSServer value)
	{
		_server = value;
	}

	private fm.icelink.TLSServerContext _serverContext;
	public fm.icelink.TLSServerContext getServerContext()
	{
		return _serverContext;
	}
	public void setServerContext(fm.icelink.TLSServerContext value)
	{
		_serverContext = value;
	}

	/**
	 * May hold any TLSCredentials value; null until set.
	 */
	private fm.icelink.TLSCredentials _serverCredentials;
	public fm.icelink.TLSCredentials getServerCredentials()
	{
		return _serverCredentials;
	}
	public void setServerCredentials(fm.icelink.TLSCredentials value)
	{
		_serverCredentials = value;
	}

	private fm.icelink.TLSDictionary<byte[]> _serverExtensions;
	public fm.icelink.TLSDictionary<byte[]> getServerExtensions()
	{
		return _serverExtensions;
	}
	public void setServerExtensions(fm.icelink.TLSDictionary<byte[]> value)
	{
		_serverExtensions = value;
	}
}
