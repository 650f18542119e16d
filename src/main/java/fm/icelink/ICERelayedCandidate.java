/*
 * Runs the TURN side of a relayed candidate: it asks the server at _serverAddress to create
 * permissions for remote peers, refreshes the allocation before it expires and releases it with a
 * zero-lifetime refresh. Every request is signed with a long-term key built from the TURN
 * username, realm and password, and carries the current _nonce. Each request goes out through the
 * host candidate's message broker, and the reply comes back to a success or failure handler. The
 * failure handlers share one retry policy and may replace _nonce. _expires is the time the refresh
 * window is measured against.
 */
package fm.icelink;

import fm.CallbackState;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.Date;

class ICERelayedCandidate extends ICECandidate
{
	/**
	 * Key under which deallocate attaches its CallbackState to the send args. deallocateSuccess
	 * and deallocateFailure read the state back from the callback args under this key.
	 */
	private static String _callbackStateKey = "fm.icelink.callbackstate";
	
	/**
	 * Key under which createPermission attaches the caller's args, so the handlers can recover the
	 * remote address and the caller's callbacks.
	 */
	private String _createPermissionArgsKey = "fm.icelink.icerelayedcandidate.createpermissionargs";
	
	/**
	 * The attempt number is stored on the send args and comes back on the failure args, where
	 * createPermissionFailure uses it to decide whether to resend.
	 */
	private void createPermission(ICECreatePermissionArgs createPermissionArgs, int attempt) throws Exception
	{
		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
		// The peer address uses port 0 because TURN permissions cover an IP address only, whatever
		// the port.
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(createPermissionArgs.getRemoteAddress().getIPAddress(), 0, request.getTransactionId()));
		request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		// The key is derived from the credentials on every call. A resend therefore only changes
		// the nonce, which a stale-nonce failure may have replaced.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));
		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
			try
			{
				createPermissionSuccess(e);
			}
			catch (Exception ex)
			{
			}
		}
		});
		sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
			try
			{
				createPermissionFailure(e);
			}
			catch (Exception ex)
			{
			}
		}
		});
		sendRequestArgs.setDynamicValue(_createPermissionArgsKey, createPermissionArgs);
		((ICEHostCandidate)super.getHostCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
	}
	
	/**
	 * Public entry point; the first send counts as attempt 0.
	 */
	public void createPermission(ICECreatePermissionArgs createPermissionArgs) throws Exception
	{
		createPermission(createPermissionArgs, 0);
	}
	
	/**
	 * Handles a failed send. A stale nonce or a server error is retried with the attempt number
	 * one higher; any other error fails at once. In each terminal case the caller's failure
	 * callback runs, then its complete callback.
	 */
	private void createPermissionFailure(ICESendRequestFailureArgs e) throws Exception
	{
		ICECreatePermissionArgs dynamicValue = (ICECreatePermissionArgs)e.getDynamicValue(_createPermissionArgsKey);
		
		// For example, failures at attempts 0, 1 and 2 can each trigger a resend, but a failure
		// reported with attempt 3 ends the operation.
		if (e.getAttempt() >= 3)
		{
			raiseCreatePermissionFailure(dynamicValue, new Exception(fm.StringExtensions.format("CreatePermission request failed for {0} after several attempts. {1}", toString(), e.getException().getMessage()), e.getException()));
			raiseCreatePermissionComplete(dynamicValue);
		}
		else
		{
			// Takes the nonce the server sent, so the resend below is signed with it.
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (!(e.getException() instanceof STUNServerErrorException))
			{
				raiseCreatePermissionFailure(dynamicValue, new Exception(fm.StringExtensions.format("CreatePermission request failed for {0}. {1}", toString(), e.getException().getMessage()), e.getException()));
				raiseCreatePermissionComplete(dynamicValue);
				return;
			}
			
			// Reached only after a stale nonce or a server error. Unlike deallocate and refresh,
			// the request is resent here without a pause.
			createPermission(dynamicValue, e.getAttempt() + 1);
		}
	}
	
	private void createPermissionSuccess(ICESendRequestSuccessArgs e)
	{
		if (e.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while creating permission for {1}.", new String[] { fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), toString() });
			}
		}
		
		ICECreatePermissionArgs dynamicValue = (ICECreatePermissionArgs)e.getDynamicValue(_createPermissionArgsKey);
		// Success is raised before complete, the same order failure follows, so complete is always
		// the last callback.
		raiseCreatePermissionSuccess(dynamicValue);
		raiseCreatePermissionComplete(dynamicValue);
	}
	
	/**
	 * Releases the allocation and uses the same retry rules as createPermission. Instead of
	 * raising callbacks, it runs the optional CallbackState once when the operation ends.
	 */
	private void deallocate(CallbackState callbackState, int attempt) throws Exception
	{
		STUNRefreshRequest request = new STUNRefreshRequest();
		// a zero lifetime releases the allocation
		request.setLifetime(new STUNLifetimeAttribute(0));
		request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));
		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
			try
			{
				deallocateSuccess(e);
			}
			catch (Exception ex)
			{
			}
		}
		});
		sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
			try
			{
				deallocateFailure(e);
			}
			catch (Exception ex)
			{
			}
		}
		});
		// A null callbackState is allowed; every handler checks for null before executing it.
		sendRequestArgs.setDynamicValue(_callbackStateKey, callbackState);
		((ICEHostCandidate)super.getHostCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
	}
	
	public void deallocate(CallbackState callbackState) throws Exception
	{
		deallocate(callbackState, 0);
	}
	
	/**
	 * The CallbackState runs after the retries are used up, after a non-retryable error and on
	 * success. The caller therefore hears back on each path, except while a retry is still
	 * pending.
	 */
	private void deallocateFailure(ICESendRequestFailureArgs e) throws Exception
	{
		CallbackState dynamicValue = (CallbackState)e.getDynamicValue(_callbackStateKey);
		
		if (e.getAttempt() >= 3)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Deallocate failed for {0} after several attempts. {1}", new String[] { toString(), e.getException().getMessage() });
			}
			
			if (dynamicValue != null)
			{
				dynamicValue.execute();
			}
		}
		else
		{
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (!(e.getException() instanceof STUNServerErrorException))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Deallocate failed for {0}. {1}", new String[] { toString(), e.getException().getMessage() });
				}
				
				if (dynamicValue != null)
				{
					dynamicValue.execute();
				}
				
				return;
			}
			
			// Pauses briefly before the resend.
			ManagedThread.sleep(20);
			deallocate(dynamicValue, e.getAttempt() + 1);
		}
	}
	
	private void deallocateSuccess(ICESendRequestSuccessArgs e)
	{
		if (e.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while deallocating {1}.", new String[] { fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), toString() });
			}
		}
		
		CallbackState dynamicValue = (CallbackState)e.getDynamicValue(_callbackStateKey);
		
		if (dynamicValue != null)
		{
			dynamicValue.execute();
		}
	}
	
	/**
	 * UTC time at which the allocation lapses. The constructor sets it from the initial lifetime,
	 * and refreshSuccess moves it forward.
	 */
	private Date _expires = new java.util.Date();
	
	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}
	
	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	
	public String getTurnPassword()
	{
		return _turnPassword;
	}
	
	public String getTurnRealm()
	{
		return _turnRealm;
	}
	
	public String getTurnUsername()
	{
		return _turnUsername;
	}
	
	/**
	 * The host candidate may be null. In that case the candidate is neither registered with it nor
	 * given a priority. Requests, however, are sent through the host candidate's message broker.
	 */
	public ICERelayedCandidate(String ipAddress, int port, ICEComponent component, ICEHostCandidate hostCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String turnUsername, String turnRealm, String turnPassword, String nonce) throws Exception
	{
		super(ipAddress, port, component);
		// A relayed candidate is its own base.
		super.setBaseCandidate(this);
		super.setHostCandidate(hostCandidate);
		setMappedAddress(mappedAddress);
		setServerAddress(serverAddress);
		setTurnUsername(turnUsername);
		setTurnRealm(turnRealm);
		setTurnPassword(turnPassword);
		_nonce = nonce != null ? nonce : fm.StringExtensions.empty;
		
		if (hostCandidate != null)
		{
			hostCandidate.setRelayedCandidate(this);
			// The priority combines the fixed type preference of 0 with the host candidate's local
			// preference.
			super.setPriority(_typePreference, hostCandidate.getLocalPreference());
		}
		
		// For example, a lifetime of 600 sets the expiry to 600 seconds after the current UTC
		// time.
		_expires = fm.DateExtensions.addSeconds(fm.DateExtensions.getUtcNow(), lifetime);
	}
	
	private String _nonce = fm.StringExtensions.empty;
	
	private TransportAddress _mappedAddress;
	
	private String _turnPassword;
	
	private static byte _typePreference = 0;
	
	/**
	 * Does nothing when the caller supplied no complete callback. The same holds for the failure
	 * and success raisers below.
	 */
	private void raiseCreatePermissionComplete(ICECreatePermissionArgs args)
	{
		if (args.getOnComplete() != null)
		{
			ICECreatePermissionCompleteArgs p = new ICECreatePermissionCompleteArgs();
			p.setRemoteAddress(args.getRemoteAddress());
			p.setDynamicProperties(args.getDynamicProperties());
			args.getOnComplete().invoke(p);
		}
	}
	
	private void raiseCreatePermissionFailure(ICECreatePermissionArgs args, Exception exception)
	{
		if (args.getOnFailure() != null)
		{
			ICECreatePermissionFailureArgs p = new ICECreatePermissionFailureArgs();
			p.setRemoteAddress(args.getRemoteAddress());
			p.setDynamicProperties(args.getDynamicProperties());
			p.setException(exception);
			args.getOnFailure().invoke(p);
		}
	}
	
	private void raiseCreatePermissionSuccess(ICECreatePermissionArgs args)
	{
		if (args.getOnSuccess() != null)
		{
			ICECreatePermissionSuccessArgs p = new ICECreatePermissionSuccessArgs();
			p.setRemoteAddress(args.getRemoteAddress());
			p.setDynamicProperties(args.getDynamicProperties());
			args.getOnSuccess().invoke(p);
		}
	}
	
	/**
	 * Returns true only when the refresh window has been reached and a request was sent. Otherwise
	 * it returns false and sends nothing, so it can be called on any schedule.
	 */
	public boolean refresh() throws Exception
	{
		return refresh(0);
	}
	
	private boolean refresh(int attempt) throws Exception
	{
		// refresh only within the last minute (600000000 ticks) before the allocation expires
		if (fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) > fm.DateExtensions.getTicks(_expires) - 600000000L)
		{
			STUNRefreshRequest request = new STUNRefreshRequest();
			request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
			request.setRealm(new STUNRealmAttribute(getTurnRealm()));
			request.setNonce(new STUNNonceAttribute(_nonce));
			request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));
			// No lifetime attribute is set, so unlike deallocate this request does not ask for a
			// zero lifetime.
			ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, getServerAddress());
			sendRequestArgs.setAttempt(attempt);
			sendRequestArgs.setMaxAttempts(7);
			sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
				try
				{
					refreshSuccess(e);
				}
				catch (Exception ex)
				{
				}
			}
			});
			sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
				try
				{
					refreshFailure(e);
				}
				catch (Exception ex)
				{
				}
			}
			});
			((ICEHostCandidate)super.getHostCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * When the retries are used up or the error is not retryable, this only logs, and _expires
	 * stays as it was. A later refresh() inside the window will therefore send again.
	 */
	private void refreshFailure(ICESendRequestFailureArgs e) throws Exception
	{
		if (e.getAttempt() >= 3)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Refresh failed for {0} after several attempts. {1}", new String[] { toString(), e.getException().getMessage() });
			}
		}
		else
		{
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (!(e.getException() instanceof STUNServerErrorException))
			{
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("Refresh failed for {0}. {1}", new String[] { toString(), e.getException().getMessage() });
				}
				
				return;
			}
			
			ManagedThread.sleep(20);
			// refresh rechecks the window before resending. It sends nothing if _expires has since
			// moved.
			refresh(e.getAttempt() + 1);
		}
	}
	
	private void refreshSuccess(ICESendRequestSuccessArgs e)
	{
		if (e.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while refreshing {1}.", new String[] { fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), toString() });
			}
		}
		
		// When the response has no lifetime, _expires is left unchanged.
		STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
		
		if (lifetime != null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Allocation extended by {0} seconds for {1}.", new String[] { fm.IntegerExtensions.toString(lifetime.getLifetime()), toString() });
			}
			
			// For example, a granted lifetime of 600 puts the new expiry 600 seconds from now,
			// which opens the refresh window again later.
			_expires = fm.DateExtensions.addSeconds(fm.DateExtensions.getUtcNow(), lifetime.getLifetime());
		}
	}
	
	private void setMappedAddress(TransportAddress value)
	{
		_mappedAddress = value;
	}
	
	private TransportAddress _serverAddress;
	
	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}
	
	private void setTurnPassword(String value)
	{
		_turnPassword = value;
	}
	
	private String _turnRealm;
	
	private void setTurnRealm(String value)
	{
		_turnRealm = value;
	}
	
	private String _turnUsername;
	
	private void setTurnUsername(String value)
	{
		_turnUsername = value;
	}
}
