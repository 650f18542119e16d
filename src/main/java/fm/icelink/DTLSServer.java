/*
 * Runs the server side of a DTLS 1.0 handshake. The client's hello values arrive through this
 * class's own events and are stored in fields. The negotiation queries (version, cipher suite,
 * compression, SRTP profile, extensions, credentials, key exchange) are then answered from those
 * fields. The constructor subscribes private handlers to the events, so each notify call writes
 * one client offer that a later getSelected or getServer call reads. Calls therefore need an
 * order: version, suites, compression and extensions must arrive before selection, and a suite
 * must be selected before getCipher, getCredentials or getKeyExchange. Alerts are only logged, and
 * only while not closed.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSServer extends fm.icelink.TLSPeer
{
	public DTLSServer (fm.icelink.Certificate certificate) throws fm.icelink.TLSFatalAlert
	{
		fm.icelink.TLSSecurityParameters securityParameters = new fm.icelink.TLSSecurityParameters();
		// The server random is made once, when the object is built, and is held in the security
		// parameters that the new context wraps.
		securityParameters.setServerRandom(fm.icelink.TLSPeer.createRandomBlock());
		securityParameters.setEntity(0);
		this.setContext(new fm.icelink.TLSServerContext(securityParameters, certificate));
		this.setCipherFactory(new fm.icelink.TLSCipherFactory());
		// An empty array rather than null makes getSrtpProtectionProfiles fall back to its
		// built-in list of four profiles until a caller sets its own.
		this.setSupportedSrtpProtectionProfiles(new int[] { });
		// Each subscription wraps its handler so any exception it throws is caught and dropped
		// here and never reaches the code raising the event. For this reason
		// onSecureRenegotiationReceived records a flag as well as throwing, since its alert stops
		// at this wrapper.
		super.addAlertRaised(new SingleAction<fm.icelink.TLSAlertRaisedArgs> (){
			public void invoke(fm.icelink.TLSAlertRaisedArgs e) {
				try{
					onAlertRaised(e);
				} catch (java.lang.Exception ex) { }
			}
		});
		super.addAlertReceived(new SingleAction<fm.icelink.TLSAlertReceivedArgs> (){
			public void invoke(fm.icelink.TLSAlertReceivedArgs e) {
				try{
					onAlertReceived(e);
				} catch (java.lang.Exception ex) { }
			}
		});
		// Subscribing to its own events is how the client's offers reach the private fields;
		// without these the getSelected methods would find their offer fields still null.
		this.addClientVersionReceived(new SingleAction<fm.icelink.TLSClientVersionReceivedArgs> (){
			public void invoke(fm.icelink.TLSClientVersionReceivedArgs e) {
				try{
					onClientVersionReceived(e);
				} catch (java.lang.Exception ex) { }
			}
		});
		this.addCipherSuitesReceived(new SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs> (){
			public void invoke(fm.icelink.TLSCipherSuitesReceivedArgs e) {
				try{
					onCipherSuitesReceived(e);
				} catch (java.lang.Exception ex) { }
			}
		});
		this.addCompressionMethodsReceived(new SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs> (){
			public void invoke(fm.icelink.TLSCompressionMethodsReceivedArgs e) {
				try{
					onCompressionMethodsReceived(e);
				} catch (java.lang.Exception ex) { }
			}
		});
		this.addSecureRenegotiationReceived(new SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> (){
			public void invoke(fm.icelink.TLSSecureRenegotiationReceivedArgs e) {
				try{
					onSecureRenegotiationReceived(e);
				} catch (java.lang.Exception ex) { }
			}
		});
	}

	private fm.icelink.TLSCipherFactory _cipherFactory;
	private boolean _closed;
	private fm.icelink.TLSServerContext _context;
	/**
	 * Client offers, written by the private handlers or by processClientExtensions and read by the
	 * matching getSelected method; each stays null until written.
	 */
	private int[] __offeredCipherSuites;
	private int[] __offeredCompressionMethods;
	private int[] __offeredSrtpProtectionProfiles;
	/**
	 * Choices stored by the getSelected methods; getCipher, getCompression, getCredentials and
	 * getKeyExchange branch on these values.
	 */
	private int __selectedCipherSuite;
	private int __selectedCompressionMethod;
	private int __selectedSrtpProtectionProfile;
	private fm.icelink.TLSProtocolVersion __clientVersion;
	private fm.icelink.TLSProtocolVersion __serverVersion;
	private fm.icelink.TLSSignatureAndHashAlgorithm[] __supportedSignatureAlgorithms;
	/**
	 * Set when the client reports no secure renegotiation; once true, every later
	 * getSelectedCipherSuite call fails, and nothing in this class clears it.
	 */
	private boolean __secureRenegotiationMissing;

	/**
	 * Each add and remove pair combines or removes one handler through Delegate; a null field
	 * means no handler, which the notify methods check for.
	 */
	private fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs> _cipherSuitesReceived;
	public void addCipherSuitesReceived(fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs> value)
	{
		_cipherSuitesReceived = (fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs>)fm.Delegate.combine(_cipherSuitesReceived, value);
	}
	public void removeCipherSuitesReceived(fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs> value)
	{
		_cipherSuitesReceived = (fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs>)fm.Delegate.remove(_cipherSuitesReceived, value);
	}

	private fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs> _clientCertificateReceived;
	public void addClientCertificateReceived(fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs> value)
	{
		_clientCertificateReceived = (fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs>)fm.Delegate.combine(_clientCertificateReceived, value);
	}
	public void removeClientCertificateReceived(fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs> value)
	{
		_clientCertificateReceived = (fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs>)fm.Delegate.remove(_clientCertificateReceived, value);
	}

	private fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs> _clientVersionReceived;
	public void addClientVersionReceived(fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs> value)
	{
		_clientVersionReceived = (fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs>)fm.Delegate.combine(_clientVersionReceived, value);
	}
	public void removeClientVersionReceived(fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs> value)
	{
		_clientVersionReceived = (fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs>)fm.Delegate.remove(_clientVersionReceived, value);
	}

	private fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs> _compressionMethodsReceived;
	public void addCompressionMethodsReceived(fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs> value)
	{
		_compressionMethodsReceived = (fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs>)fm.Delegate.combine(_compressionMethodsReceived, value);
	}
	public void removeCompressionMethodsReceived(fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs> value)
	{
		_compressionMethodsReceived = (fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs>)fm.Delegate.remove(_compressionMethodsReceived, value);
	}

	private fm.EmptyAction _handshakeCompleted;
	public void addHandshakeCompleted(fm.EmptyAction value)
	{
		_handshakeCompleted = (fm.EmptyAction)fm.Delegate.combine(_handshakeCompleted, value);
	}
	public void removeHandshakeCompleted(fm.EmptyAction value)
	{
		_handshakeCompleted = (fm.EmptyAction)fm.Delegate.remove(_handshakeCompleted, value);
	}

	private fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> _secureRenegotiationReceived;
	public void addSecureRenegotiationReceived(fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> value)
	{
		_secureRenegotiationReceived = (fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs>)fm.Delegate.combine(_secureRenegotiationReceived, value);
	}
	public void removeSecureRenegotiationReceived(fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> value)
	{
		_secureRenegotiationReceived = (fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs>)fm.Delegate.remove(_secureRenegotiationReceived, value);
	}

    protected fm.icelink.TLSKeyExchange createRSAKeyExchange() throws Exception
    {
        // Passes the signature algorithms the client listed, which stay null unless
        // processClientExtensions found that extension.
        return new fm.icelink.TLSRsaKeyExchange(this.getContext(), __supportedSignatureAlgorithms);
    }

    public fm.icelink.TLSCertificateRequest getCertificateRequest()
    {
        // Every request asks for an RSA signing certificate and names no other certificate type.
        return new fm.icelink.TLSCertificateRequest(fm.icelink.TLSClientCertificateType.RSASign);
    }

    /**
     * Maps the suite stored by getSelectedCipherSuite to cipher-factory arguments; the two AES
     * suites differ only in the second argument. Any other stored value raises InternalError.
     */
    public fm.icelink.TLSCipher getCipher() throws fm.icelink.TLSFatalAlert
    {
        switch (__selectedCipherSuite)
        {
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA:
                return this.getCipherFactory().createCipher(this.getContext(), 8, 2);
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA:
                return this.getCipherFactory().createCipher(this.getContext(), 9, 2);
            default:
                throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.InternalError);
        }
    }

    public fm.icelink.TLSCipherFactory getCipherFactory()
    {
        return _cipherFactory;
    }
    private void setCipherFactory(fm.icelink.TLSCipherFactory value)
    {
        _cipherFactory = value;
    }

    /**
     * Server preference list for getSelectedCipherSuite; with one entry, AES-128 CBC with SHA is
     * the only suite that can be negotiated, whatever the client offers.
     */
    protected int[] getCipherSuites()
    {
        return new int[] { fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA };
    }

    public boolean getClosed()
    {
        return _closed;
    }
    /**
     * Once true, onAlertRaised and onAlertReceived stop logging.
     */
    public void setClosed(boolean value)
    {
        _closed = value;
    }

    /**
     * Only the Null method yields a compressor, matching getCompressionMethods, which offers
     * nothing else.
     */
    public fm.icelink.TLSCompression getCompression() throws fm.icelink.TLSFatalAlert
    {
        if (__selectedCompressionMethod == fm.icelink.TLSCompressionMethod.Null)
        {
            return new fm.icelink.TLSNullCompression();
        }

        throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.InternalError);
    }

    protected int[] getCompressionMethods()
    {
        return new int[] { fm.icelink.TLSCompressionMethod.Null };
    }

    public fm.icelink.TLSServerContext getContext()
    {
        return _context;
    }
    private void setContext(fm.icelink.TLSServerContext value)
    {
        _context = value;
    }

    /**
     * Both RSA suites use encryption credentials built from the server certificate, so a suite
     * must already be selected or InternalError is raised.
     */
    public fm.icelink.TLSCredentials getCredentials() throws Exception, fm.icelink.TLSFatalAlert
    {
        switch (__selectedCipherSuite)
        {
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA:
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA:
                return this.getRSAEncryptionCredentials();
            default:
                throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.InternalError);
        }
    }

    public fm.icelink.TLSKeyExchange getKeyExchange() throws Exception, fm.icelink.TLSFatalAlert
    {
        switch (__selectedCipherSuite)
        {
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA:
            case fm.icelink.TLSCipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA:
                return this.createRSAKeyExchange();
            default:
                throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.InternalError);
        }
    }

    /**
     * Minimum and maximum are both DTLS 1.0, so getServerVersion can settle on no other version.
     */
    protected fm.icelink.TLSProtocolVersion getMaximumVersion()
    {
        return TLSProtocolVersion.getDtls10();
    }

    protected fm.icelink.TLSProtocolVersion getMinimumVersion()
    {
        return TLSProtocolVersion.getDtls10();
    }

    /**
     * The ticket carries zero as its first value and an empty byte array.
     */
    public fm.icelink.TLSNewSessionTicket getNewSessionTicket()
    {
        return new fm.icelink.TLSNewSessionTicket(0L, new byte[0]);
    }
    
    /**
     * Converts the context certificate to X.509 as a one-entry chain and pairs it with that
     * certificate's key; getRSASignerCredentials builds the same chain for signing credentials.
     */
    protected fm.icelink.TLSEncryptionCredentials getRSAEncryptionCredentials() throws Exception
    {
        fm.icelink.TLSCertificate ourCert = new fm.icelink.TLSCertificate();
        ourCert.setCertificates(new fm.icelink.X509Certificate[] { this.getContext().getCertificate().toX509() });

        return new fm.icelink.TLSEncryptionCredentials(this.getContext(), ourCert, this.getContext().getCertificate().getKey());
    }

    protected fm.icelink.TLSSignerCredentials getRSASignerCredentials() throws Exception
    {
        fm.icelink.TLSCertificate ourCert = new fm.icelink.TLSCertificate();
        ourCert.setCertificates(new fm.icelink.X509Certificate[] { this.getContext().getCertificate().toX509() });

        return new fm.icelink.TLSSignerCredentials(this.getContext(), ourCert, this.getContext().getCertificate().getKey());
    }

    /**
     * Fails first if the secure-renegotiation flag is set, then walks the server's list in order
     * and stores the first suite the client also offered, so the server's order wins. Example: the
     * client offers AES-256 then AES-128; the server list holds only AES-128, so AES-128 is stored
     * and returned. No match gives HandshakeFailure.
     */
    public int getSelectedCipherSuite() throws fm.icelink.TLSFatalAlert
    {
        if (__secureRenegotiationMissing)
        {
            throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.HandshakeFailure);
        }

        for (int cipherSuite : this.getCipherSuites())
        {
            if (fm.icelink.TLSProtocol.arrayContains(__offeredCipherSuites, cipherSuite))
            {
                __selectedCipherSuite = cipherSuite;
                return __selectedCipherSuite;
            }
        }

        throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.HandshakeFailure);
    }

    /**
     * Same first-match search as for suites; with only Null in the server list, a client that does
     * not offer Null gets HandshakeFailure.
     */
    public int getSelectedCompressionMethod() throws fm.icelink.TLSFatalAlert
    {
        int[] compressionMethods = this.getCompressionMethods();
        for (int i = 0; i < fm.ArrayExtensions.getLength(compressionMethods); i++)
        {
            if (fm.icelink.TLSProtocol.arrayContains(__offeredCompressionMethods, compressionMethods[i]))
            {
                __selectedCompressionMethod = compressionMethods[i];
                return __selectedCompressionMethod;
            }
        }

        throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.HandshakeFailure);
    }

    /**
     * The server's order wins here too. Example with the default list: the client offers
     * SrtpNullHmacSha1_80 and SrtpAes128CmHmacSha1_32; SrtpAes128CmHmacSha1_80 is not offered,
     * SrtpAes128CmHmacSha1_32 is, so it is stored and returned.
     */
    public int getSelectedSrtpProtectionProfile() throws fm.icelink.TLSFatalAlert
    {
        int[] srtpProtectionProfiles = this.getSrtpProtectionProfiles();
        for (int i = 0; i < fm.ArrayExtensions.getLength(srtpProtectionProfiles); i++)
        {
            if (fm.icelink.TLSProtocol.arrayContains(__offeredSrtpProtectionProfiles, srtpProtectionProfiles[i]))
            {
                __selectedSrtpProtectionProfile = srtpProtectionProfiles[i];
                return __selectedSrtpProtectionProfile;
            }
        }

        throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.HandshakeFailure);
    }

    /**
     * Returns null when the client sent no use_srtp data, so no server extensions are added.
     * Otherwise the dictionary holds one use_srtp entry naming only the selected profile; a failed
     * selection propagates as HandshakeFailure.
     */
    public fm.icelink.TLSDictionary<byte[]> getServerExtensions() throws fm.icelink.TLSFatalAlert, Exception
    {
        fm.icelink.TLSDictionary<byte[]> serverExtensions = null;

        if (__offeredSrtpProtectionProfiles != null)
        {
            if (serverExtensions == null)
            {
                serverExtensions = new fm.icelink.TLSDictionary<byte[]>();
            }

            int[] protectionProfiles = { this.getSelectedSrtpProtectionProfile() };
            // The second field of the SRTP data is an empty byte array.
            fm.icelink.TLSSrtpUtils.addUseSrtpExtension(serverExtensions, new fm.icelink.TLSUseSrtpData(protectionProfiles, new byte[0]));
        }

        return serverExtensions;
    }

    /**
     * No supplemental data is offered; processClientSupplementalData likewise rejects any the
     * client sends.
     */
    public java.util.ArrayList<fm.icelink.TLSSupplementalDataEntry> getServerSupplementalData()
    {
        return null;
    }

    /**
     * Accepts a client version no earlier than the minimum, echoes it if no later than the
     * maximum, and otherwise caps it at the maximum. With both limits at DTLS 1.0: a DTLS 1.0
     * client gets DTLS 1.0, a later client gets DTLS 1.0, an earlier one raises ProtocolVersion.
     * Reads the version stored by the version event.
     */
    public fm.icelink.TLSProtocolVersion getServerVersion() throws fm.icelink.TLSFatalAlert
    {
        if (this.getMinimumVersion().isEqualOrEarlierVersionOf(__clientVersion))
        {
            fm.icelink.TLSProtocolVersion maximumVersion = this.getMaximumVersion();
            if (__clientVersion.isEqualOrEarlierVersionOf(maximumVersion))
            {
                __serverVersion = __clientVersion;
                return __serverVersion;
            }

            if (__clientVersion.isLaterVersionOf(maximumVersion))
            {
                __serverVersion = maximumVersion;
                return __serverVersion;
            }
        }

        throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.ProtocolVersion);
    }

    protected int[] getSrtpProtectionProfiles()
    {
        // A null or empty supported list falls back to these four profiles, tried in the order
        // listed.
        if ((this.getSupportedSrtpProtectionProfiles() == null) || (fm.ArrayExtensions.getLength(this.getSupportedSrtpProtectionProfiles()) == 0))
        {
            return new int[] 
            {
                fm.icelink.TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_80,
                fm.icelink.TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_32,
                fm.icelink.TLSSrtpProtectionProfile.SrtpNullHmacSha1_80,
                fm.icelink.TLSSrtpProtectionProfile.SrtpNullHmacSha1_32
            };
        }

        else
        {
            return this.getSupportedSrtpProtectionProfiles();
        }
    }

    private int[] _supportedSrtpProtectionProfiles;
    public int[] getSupportedSrtpProtectionProfiles()
    {
        return _supportedSrtpProtectionProfiles;
    }
    public void setSupportedSrtpProtectionProfiles(int[] value)
    {
        _supportedSrtpProtectionProfiles = value;
    }

    public void notifyCipherSuitesReceived(int[] cipherSuites)
    {
        // Each notify method copies the handler field into a local first, so the null check and
        // the invoke see the same value even if the field is replaced in between.
        fm.SingleAction<fm.icelink.TLSCipherSuitesReceivedArgs> handler = _cipherSuitesReceived;
        if (handler != null)
        {
            TLSCipherSuitesReceivedArgs e = new TLSCipherSuitesReceivedArgs();
            e.setCipherSuites(cipherSuites);
            handler.invoke(e);
        }
    }

    public void notifyClientCertificateReceived(fm.icelink.TLSCertificate clientCertificate)
    {
        fm.SingleAction<fm.icelink.TLSClientCertificateReceivedArgs> handler = _clientCertificateReceived;
        if (handler != null)
        {
            TLSClientCertificateReceivedArgs e = new TLSClientCertificateReceivedArgs();
            e.setClientCertificate(clientCertificate);
            handler.invoke(e);
        }
    }

    public void notifyClientVersionReceived(fm.icelink.TLSProtocolVersion clientVersion)
    {
        fm.SingleAction<fm.icelink.TLSClientVersionReceivedArgs> handler = _clientVersionReceived;
        if (handler != null)
        {
            TLSClientVersionReceivedArgs e = new TLSClientVersionReceivedArgs();
            e.setClientVersion(clientVersion);
            handler.invoke(e);
        }
    }

    public void notifyCompressionMethodsReceived(int[] compressionMethods)
    {
        fm.SingleAction<fm.icelink.TLSCompressionMethodsReceivedArgs> handler = _compressionMethodsReceived;
        if (handler != null)
        {
            TLSCompressionMethodsReceivedArgs e = new TLSCompressionMethodsReceivedArgs();
            e.setCompressionMethods(compressionMethods);
            handler.invoke(e);
        }
    }

    public void notifyHandshakeCompleted()
    {
        fm.EmptyAction handler = _handshakeCompleted;
        if (handler != null)
        {
            handler.invoke();
        }
    }

    public void notifySecureRenegotiationReceived(boolean secureRenegotiation)
    {
        fm.SingleAction<fm.icelink.TLSSecureRenegotiationReceivedArgs> handler = _secureRenegotiationReceived;
        if (handler != null)
        {
            TLSSecureRenegotiationReceivedArgs e = new TLSSecureRenegotiationReceivedArgs();
            e.setSecureRenegotiation(secureRenegotiation);
            handler.invoke(e);
        }
    }

    /**
     * Level mapping: a CloseNotify warning marks normal closing and goes to debug, other warnings
     * to warn, fatal alerts to error, and any other level to debug. The alert's message, when
     * present, is appended after a space.
     */
    public void onAlertRaised(fm.icelink.TLSAlertRaisedArgs e)
    {
        if (!this.getClosed())
        {
            String message = (e.getMessage() == null) ? fm.StringExtensions.empty : fm.StringExtensions.format(" {0}", e.getMessage());
            String alertMessage = fm.StringExtensions.format("DTLS server raised alert. (AlertLevel.{0}, AlertDescription.{1}){2}", fm.IntegerExtensions.toString(e.getAlertLevel()), fm.IntegerExtensions.toString(e.getAlertDescription()), message);
            if (e.getAlertLevel() == fm.icelink.TLSAlertLevel.Warning)
            {
                if (e.getAlertDescription() == fm.icelink.TLSAlertDescription.CloseNotify)
                {
                    fm.Log.debug(alertMessage);
                }

                else
                {
                    fm.Log.warn(alertMessage);
                }
            }

            else if (e.getAlertLevel() == fm.icelink.TLSAlertLevel.Fatal)
            {
                fm.Log.error(alertMessage);
            }

            else
            {
                fm.Log.debug(alertMessage);
            }
        }
    }

    /**
     * Same level mapping as onAlertRaised, for alerts from the peer; no extra message is appended.
     */
    public void onAlertReceived(fm.icelink.TLSAlertReceivedArgs e)
    {
        if (!this.getClosed())
        {
            String alertMessage = fm.StringExtensions.format("DTLS server received alert. (AlertLevel.{0}, AlertDescription.{1})", fm.IntegerExtensions.toString(e.getAlertLevel()), fm.IntegerExtensions.toString(e.getAlertDescription()));
            if (e.getAlertLevel() == fm.icelink.TLSAlertLevel.Warning)
            {
                if (e.getAlertDescription() == fm.icelink.TLSAlertDescription.CloseNotify)
                {
                    fm.Log.debug(alertMessage);
                }

                else
                {
                    fm.Log.warn(alertMessage);
                }
            }

            else if (e.getAlertLevel() == fm.icelink.TLSAlertLevel.Fatal)
            {
                fm.Log.error(alertMessage);
            }

            else
            {
                fm.Log.debug(alertMessage);
            }
        }
    }

    private void onCipherSuitesReceived(fm.icelink.TLSCipherSuitesReceivedArgs e)
    {
        __offeredCipherSuites = e.getCipherSuites();
    }

    private void onClientVersionReceived(fm.icelink.TLSClientVersionReceivedArgs e)
    {
        __clientVersion = e.getClientVersion();
    }

    private void onCompressionMethodsReceived(fm.icelink.TLSCompressionMethodsReceivedArgs e)
    {
        __offeredCompressionMethods = e.getCompressionMethods();
    }

    /**
     * The flag is set before throwing because the constructor's wrapper drops the thrown alert;
     * the flag makes the next getSelectedCipherSuite call fail with HandshakeFailure instead.
     */
    private void onSecureRenegotiationReceived(fm.icelink.TLSSecureRenegotiationReceivedArgs e) throws fm.icelink.TLSFatalAlert
    {
        if (e.getSecureRenegotiation() == false)
        {
            __secureRenegotiationMissing = true;
            throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.HandshakeFailure);
        }
    }

    /**
     * The signature-algorithms check reads the client version, so the version event must come
     * first. A use_srtp extension listing no profiles is a DecodeError; without the extension the
     * offered profiles stay null and getServerExtensions adds nothing. A null dictionary changes
     * no field.
     */
    public void processClientExtensions(fm.icelink.TLSDictionary<byte[]> clientExtensions)
            throws Exception, fm.icelink.TLSFatalAlert
    {
        if (clientExtensions != null)
        {
            __supportedSignatureAlgorithms = fm.icelink.TLSProtocol.getSignatureAlgorithmsExtension(clientExtensions);
            if (__supportedSignatureAlgorithms != null)
            {
                if (!fm.icelink.TLSProtocol.isSignatureAlgorithmsExtensionAllowed(__clientVersion))
                {
                    throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.IllegalParameter);
                }
            }

            TLSUseSrtpData useSrtpData = fm.icelink.TLSSrtpUtils.getUseSrtpExtension(clientExtensions);
            if (useSrtpData != null)
            {
                if ((useSrtpData.getProtectionProfiles() == null) || (fm.ArrayExtensions.getLength(useSrtpData.getProtectionProfiles()) == 0))
                {
                    throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.DecodeError);
                }

                __offeredSrtpProtectionProfiles = useSrtpData.getProtectionProfiles();
            }
        }
    }

    /**
     * Any non-null list, even an empty one, raises UnexpectedMessage, since this server offers no
     * supplemental data.
     */
    public void processClientSupplementalData(java.util.ArrayList<fm.icelink.TLSSupplementalDataEntry> clientSupplementalData) throws fm.icelink.TLSFatalAlert
    {
        if (clientSupplementalData != null)
        {
            throw new fm.icelink.TLSFatalAlert(fm.icelink.TLSAlertDescription.UnexpectedMessage);
        }
    }
}
