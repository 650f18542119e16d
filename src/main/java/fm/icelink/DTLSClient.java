/*
 * Sets up the client end of a DTLS handshake and answers each question DTLSClientProtocol asks
 * while running it: the version, cipher suite, extensions, key exchange and credentials to offer,
 * and whether the server's replies fit that offer. The constructor fills a TLSContext with a fresh
 * client random and DTLS 1.0 and routes both kinds of alert event to logging. The cipher, key
 * exchange and credentials are all built from that one context. The server's version, session id
 * and certificate go to the combined event handlers before any check, so listeners may see values
 * that are then rejected.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Client side of a DTLS handshake: what the client offers (DTLS 1.0, one AES suite, null
 * compression, use_srtp), the checks on the server's answers, and the server's certificate event.
 */
class DTLSClient extends TLSPeer
{
	/**
	 * The certificate stays in the context and later supplies both the client's Certificate
	 * message and the signing key in getClientCredentials.
	 */
	public DTLSClient (Certificate certificate) throws TLSFatalAlert
	{
		TLSSecurityParameters securityParameters = new TLSSecurityParameters();
		securityParameters.setClientRandom(TLSPeer.createRandomBlock());
		// Entity 1 marks these security parameters as belonging to the client end.
		securityParameters.setEntity(1);
		this.setContext(new TLSContext(securityParameters, certificate));
		this.getContext().setClientVersion(TLSProtocolVersion.getDtls10());
		// Alerts this end raises and alerts the peer sends both go through logAlert, which goes
		// silent once the client is closed.
		super.addAlertRaised(new SingleAction<TLSAlertRaisedArgs> (){
			public void invoke(TLSAlertRaisedArgs e) {
				logAlert("raised", e.getAlertLevel(), e.getAlertDescription());
			}
		});
		super.addAlertReceived(new SingleAction<TLSAlertReceivedArgs> (){
			public void invoke(TLSAlertReceivedArgs e) {
				logAlert("received", e.getAlertLevel(), e.getAlertDescription());
			}
		});
	}

	private boolean _closed;
	private TLSContext _context;
	private int[] _supportedSrtpProtectionProfiles;
	/**
	 * Set only by processServerExtensions, so it stays 0 until a ServerHello carries use_srtp, and
	 * stays 0 if none does.
	 */
	private int __selectedSrtpProtectionProfile;

	private SingleAction<TLSServerCertificateReceivedArgs> _serverCertificateReceived;
	/**
	 * Each call adds a handler to the chain rather than replacing the one already there; the other
	 * add methods below work the same way.
	 */
	public void addServerCertificateReceived(SingleAction<TLSServerCertificateReceivedArgs> value)
	{
		_serverCertificateReceived = (SingleAction<TLSServerCertificateReceivedArgs>)fm.Delegate.combine(_serverCertificateReceived, value);
	}

	private SingleAction<TLSServerVersionReceivedArgs> _serverVersionReceived;
	public void addServerVersionReceived(SingleAction<TLSServerVersionReceivedArgs> value)
	{
		_serverVersionReceived = (SingleAction<TLSServerVersionReceivedArgs>)fm.Delegate.combine(_serverVersionReceived, value);
	}

	private SingleAction<TLSSessionIdReceivedArgs> _sessionIdReceived;
	public void addSessionIdReceived(SingleAction<TLSSessionIdReceivedArgs> value)
	{
		_sessionIdReceived = (SingleAction<TLSSessionIdReceivedArgs>)fm.Delegate.combine(_sessionIdReceived, value);
	}

	/** The client authenticates the server itself; the server certificate event is raised here. */
	public DTLSClient getAuthentication()
	{
		return this;
	}

	public TLSCipher getCipher() throws TLSFatalAlert
	{
		// TLS_RSA_WITH_AES_128_CBC_SHA, the one suite offered
		return new TLSCipherFactory().createCipher(this.getContext(), 8, 2);
	}

	/**
	 * Must agree with getCipher, because DTLSClientProtocol rejects a ServerHello that picks any
	 * suite missing from this array.
	 */
	public int[] getCipherSuites()
	{
		return new int[] { TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA };
	}

	/**
	 * Called only after the server sent a CertificateRequest. It wraps the own certificate as a
	 * one-entry chain with its key, so the protocol can both send it and sign CertificateVerify.
	 */
	public TLSSignerCredentials getClientCredentials() throws Exception
	{
		TLSCertificate ourCert = new TLSCertificate();
		ourCert.setCertificates(new X509Certificate[] { this.getContext().getCertificate().toX509() });

		return new TLSSignerCredentials(this.getContext(), ourCert, this.getContext().getCertificate().getKey());
	}

	public TLSDictionary<byte[]> getClientExtensions() throws Exception
	{
		TLSDictionary<byte[]> clientExtensions = new TLSDictionary<byte[]>();
		// An empty renegotiation_info (RFC 5746) signals secure renegotiation.
		clientExtensions.set(fm.IntegerExtensions.toString(Integer.valueOf(0xff01)), new byte[1]);
		// The use_srtp extension lists the profiles from getSrtpProtectionProfiles, with an empty
		// MKI.
		TLSSrtpUtils.addUseSrtpExtension(clientExtensions, new TLSUseSrtpData(this.getSrtpProtectionProfiles(), new byte[0]));
		return clientExtensions;
	}

	public boolean getClosed()
	{
		return _closed;
	}
	public void setClosed(boolean value)
	{
		_closed = value;
	}

	public TLSContext getContext()
	{
		return _context;
	}
	private void setContext(TLSContext value)
	{
		_context = value;
	}

	/**
	 * The protocol first gives this RSA exchange the server certificate, then takes the
	 * ClientKeyExchange body and the premaster secret from it.
	 */
	public TLSKeyExchange getKeyExchange()
	{
		return new TLSRsaKeyExchange(this.getContext(), null);
	}

	public int getSelectedSrtpProtectionProfile()
	{
		return __selectedSrtpProtectionProfile;
	}

	protected int[] getSrtpProtectionProfiles()
	{
		// As on the server, null and empty mean the default list, in order of preference.
		if ((this.getSupportedSrtpProtectionProfiles() == null) || (fm.ArrayExtensions.getLength(this.getSupportedSrtpProtectionProfiles()) == 0))
		{
			return new int[]
			{
				TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_80,
				TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_32,
				TLSSrtpProtectionProfile.SrtpNullHmacSha1_80,
				TLSSrtpProtectionProfile.SrtpNullHmacSha1_32
			};
		}
		// A non-empty list is offered as given, in its own order, and processServerExtensions
		// checks the server's choice against the same list.
		return this.getSupportedSrtpProtectionProfiles();
	}

	public int[] getSupportedSrtpProtectionProfiles()
	{
		return _supportedSrtpProtectionProfiles;
	}
	public void setSupportedSrtpProtectionProfiles(int[] value)
	{
		_supportedSrtpProtectionProfiles = value;
	}

	/**
	 * The protocol calls this before the key exchange sees the certificate. A handler rejects by
	 * throwing a RuntimeException: a TLSFatalAlert cause is rethrown, and anything else becomes
	 * bad_certificate.
	 */
	public void notifyServerCertificate(TLSCertificate serverCertificate)
	{
		SingleAction<TLSServerCertificateReceivedArgs> handler = _serverCertificateReceived;
		if (handler != null)
		{
			TLSServerCertificateReceivedArgs e = new TLSServerCertificateReceivedArgs();
			e.setServerCertificate(serverCertificate);
			handler.invoke(e);
		}
	}

	/**
	 * Handlers run before the check, so they see even a version that is then refused. The context
	 * keeps the version only once it has passed.
	 */
	public void notifyServerVersion(TLSProtocolVersion serverVersion) throws TLSFatalAlert
	{
		SingleAction<TLSServerVersionReceivedArgs> handler = _serverVersionReceived;
		if (handler != null)
		{
			TLSServerVersionReceivedArgs e = new TLSServerVersionReceivedArgs();
			e.setServerVersion(serverVersion);
			handler.invoke(e);
		}
		// Only DTLS 1.0 was offered, so the server can answer with nothing else.
		if (!TLSProtocolVersion.getDtls10().equals(serverVersion))
		{
			throw new TLSFatalAlert(TLSAlertDescription.ProtocolVersion);
		}
		this.getContext().setServerVersion(serverVersion);
	}

	/**
	 * The session id is only reported, never stored, because the client offers none and does not
	 * resume.
	 */
	public void notifySessionId(byte[] sessionId)
	{
		SingleAction<TLSSessionIdReceivedArgs> handler = _sessionIdReceived;
		if (handler != null)
		{
			TLSSessionIdReceivedArgs e = new TLSSessionIdReceivedArgs();
			e.setSessionId(sessionId);
			handler.invoke(e);
		}
	}

	public void processServerExtensions(TLSDictionary<byte[]> serverExtensions) throws Exception, TLSFatalAlert
	{
		// The server must pick exactly one of the offered profiles (RFC 5764, 4.1.1).
		TLSUseSrtpData useSrtpData = TLSSrtpUtils.getUseSrtpExtension(serverExtensions);
		if (useSrtpData != null)
		{
			// For example, an answer listing two profiles, or one profile that was never offered,
			// fails with illegal_parameter.
			if ((fm.ArrayExtensions.getLength(useSrtpData.getProtectionProfiles()) != 1) || !TLSProtocol.arrayContains(this.getSrtpProtectionProfiles(), useSrtpData.getProtectionProfiles()[0]))
			{
				throw new TLSFatalAlert(TLSAlertDescription.IllegalParameter);
			}
			__selectedSrtpProtectionProfile = useSrtpData.getProtectionProfiles()[0];
		}
	}

	/**
	 * Fatal alerts are logged as errors. Warnings, close_notify among them, are logged at debug
	 * level.
	 */
	private void logAlert(String action, int alertLevel, int alertDescription)
	{
		// Like the server, stay silent once closed and log close_notify and warnings at debug level.
		if (!this.getClosed())
		{
			String alertMessage = fm.StringExtensions.format("DTLS client {0} alert. (AlertLevel.{1}, AlertDescription.{2})", action, fm.IntegerExtensions.toString(alertLevel), fm.IntegerExtensions.toString(alertDescription));
			if (alertLevel == TLSAlertLevel.Fatal)
			{
				fm.Log.error(alertMessage);
			}
			else
			{
				fm.Log.debug(alertMessage);
			}
		}
	}
}
