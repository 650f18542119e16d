/*
 * Drives one peer link through initialize, create (offer or answer), accept, and close. Each step
 * checks its input and a guarded state flag under _stateLock, then hands the transport work to an
 * abstract hook (initializeInternal, createInternal, acceptInternal, addRemoteCandidateInternal,
 * closeInternal). Each hook gets callbacks that land in the private onXxx methods, which update
 * the flags and invoke the callbacks on the args object the caller passed. Remote candidates are
 * queued until both create and accept have succeeded, then flushed. Link events (init, up, down,
 * candidate, offer/answer, RTP/RTCP) go to every stream where shown and then to the registered
 * handlers. A handler exception goes to the unhandled-exception handler or, if not marked handled,
 * to AsyncException.asyncThrow.
 */
package fm.icelink;

import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Holds per-link state flags guarded by _stateLock, candidate caches with their own locks, and
 * combined handler delegates. Subclasses call the package-visible raise methods to report events.
 */
public abstract class BaseLink extends BaseConference
{
	/**
	 * Applies the remote side's offer/answer. The three checks before the try throw straight to
	 * the caller. A duplicate call or a synchronous throw from acceptInternal is instead reported
	 * through e's failure and complete callbacks.
	 */
	public void accept(AcceptArgs e) throws Exception
	{
		if (e == null)
		{
			throw new Exception("acceptArgs cannot be null.");
		}
		if (getRtpPortMin() > getRtpPortMax())
		{
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		// _initialized becomes true only in initializeComplete, so initialize's hook must have
		// called back before accept can run.
		if (!_initialized)
		{
			throw new Exception("Link must be initialized before an offer/answer can be accepted.");
		}
		try
		{
			synchronized (_stateLock)
			{
				// onAcceptFailure clears both flags, so accept can be called again after a failed
				// attempt, but not after a success or while one is pending.
				if (getIsAccepting() || getHasAccepted())
				{
					throw new Exception("Accept can only be invoked once.");
				}
				_acceptArgs = e;
				__isAccepting = true;
				__hasAccepted = false;
				// The peer counts as reached as soon as accept starts, whether or not
				// acceptInternal later succeeds.
				__reachedPeer = true;
			}
			// Stored before the hook runs, so getRemoteOfferAnswer returns it even if the accept
			// fails.
			__remoteOfferAnswer = e.getOfferAnswer();
			if (fm.Log.getIsDebugEnabled())
			{
				logOfferAnswer(e.getOfferAnswer(), false);
			}
			// The wrappers swallow anything thrown while raising the caller's callbacks, so it
			// does not propagate into the subclass's code that invoked them.
			acceptInternal(e, new EmptyAction()
			{
				public void invoke()
				{
					try
					{
						onAcceptSuccess();
					}
					catch(Exception exception){}
				}
			}, new SingleAction<Exception>()
			{
				public void invoke(Exception ex)
				{
					try
					{
						onAcceptFailure(ex);
					}
					catch(Exception exception){}
				}
			});
		}
		catch (Exception ex)
		{
			// For a duplicate call, the exception is thrown before _acceptArgs is assigned. The
			// earlier accept's args stay in place, and only the new e hears of the failure.
			raiseAcceptFailure(e, ex);
			raiseAcceptComplete(e);
		}
	}
	abstract void acceptInternal(AcceptArgs e, EmptyAction onSuccess, SingleAction<Exception> onFailure) throws Exception;
	/**
	 * Every add/remove pair rebuilds the delegate with Delegate.combine or Delegate.remove. Each
	 * raise method copies the field into a local before invoking it, so a change made during
	 * dispatch affects only later events.
	 */
	public void addOnCandidate(SingleAction<LinkCandidateArgs> value)
	{
		_onCandidate = (SingleAction) Delegate.combine(_onCandidate, value);
	}
	
	public void addOnDown(SingleAction<LinkDownArgs> value)
	{
		_onDown = (SingleAction) Delegate.combine(_onDown, value);
	}
	
	public void addOnInit(SingleAction<LinkInitArgs> value)
	{
		_onInit = (SingleAction) Delegate.combine(_onInit, value);
	}
	
	public void addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onOfferAnswer = (SingleAction) Delegate.combine(_onOfferAnswer, value);
	}
	
	public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = (SingleAction) Delegate.combine(_onReceiveRTCP, value);
	}
	
	public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = (SingleAction) Delegate.combine(_onReceiveRTP, value);
	}
	
	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction) Delegate.combine(_onUnhandledException, value);
	}
	
	public void addOnUp(SingleAction<LinkUpArgs> value)
	{
		_onUp = (SingleAction) Delegate.combine(_onUp, value);
	}
	
	/**
	 * Every remote candidate is cached and logged first, even one that is only queued.
	 * getAllRemoteCandidates therefore lists candidates that have not yet reached
	 * addRemoteCandidateInternal.
	 */
	public void addRemoteCandidate(Candidate e) throws Exception
	{
		if (e == null)
		{
			throw new Exception("candidate cannot be null.");
		}
		cacheRemoteCandidate(e);
		if (fm.Log.getIsDebugEnabled())
		{
			logCandidate(e, false);
		}
		synchronized (_stateLock)
		{
			// Candidates arriving before both create and accept finish are queued.
			if (!getHasCreated() || !getHasAccepted())
			{
				_earlyCandidates.add(e);
				return;
			}
		}
		// Called outside _stateLock, and only once both create and accept have succeeded.
		addRemoteCandidateInternal(e);
	}
	abstract void addRemoteCandidateInternal(Candidate candidate) throws Exception;
	/**
	 * Each link gets a fresh GUID string as its tie breaker. onCreateSuccess stamps it onto every
	 * offer/answer this link produces. All lifecycle flags start false.
	 */
	protected BaseLink()
	{
		__tieBreaker = Guid.newGuid().toString();
		__isCreating = false;
		__hasCreated = false;
		__isAccepting = false;
		__hasAccepted = false;
		__isClosing = false;
		__hasClosed = false;
		__isOpening = false;
		__hasOpened = false;
		__isOpened = false;
		__negotiatedStreams = null;
		__allLocalCandidates = new ArrayList<Candidate>();
		__allLocalCandidatesLock = new Object();
		__allRemoteCandidates = new ArrayList<Candidate>();
		__allRemoteCandidatesLock = new Object();
		_initialized = false;
		_createArgs = null;
		_acceptArgs = null;
		_closeArgs = null;
		_earlyCandidates = new ArrayList<Candidate>();
		_stateLock = new Object();
		_initializeCallback = null;
		_raisedInit = false;
		_raisedInitLock = new Object();
		_raisedUp = false;
		_raisedUpLock = new Object();
		_raisedDown = false;
		_raisedDownLock = new Object();
	}
	/**
	 * Only raiseCandidate calls this, and only when an OnCandidate handler is registered.
	 */
	private void cacheLocalCandidate(Candidate candidate)
	{
		synchronized (__allLocalCandidatesLock)
		{
			__allLocalCandidates.add(candidate);
		}
	}
	private void cacheRemoteCandidate(Candidate candidate)
	{
		synchronized (__allRemoteCandidatesLock)
		{
			__allRemoteCandidates.add(candidate);
		}
	}
	/**
	 * Unlike create and accept, close has no success/failure split. onCloseComplete always marks
	 * the link closed and passes on the exception, which may be null. Because hasClosed is never
	 * cleared, close can succeed only once.
	 */
	public void close(CloseArgs e) throws Exception
	{
		if (e == null)
		{
			throw new Exception("closeArgs cannot be null.");
		}
		try
		{
			synchronized (_stateLock)
			{
				if (getIsClosing() || getHasClosed())
				{
					throw new Exception("Close can only be invoked once.");
				}
				_closeArgs = e;
				__isClosing = true;
			}
			closeInternal(e, new SingleAction<Exception>()
			{
				public void invoke(Exception ex)
				{
					try
					{
						onCloseComplete(ex);
					}
					catch(Exception exception){}
				}
			});
		}
		catch (Exception ex)
		{
			// Reports a duplicate call or a synchronous throw from closeInternal through the
			// complete callback, not to the caller.
			raiseCloseComplete(e, ex);
		}
	}
	/**
	 * Shortcut that closes with default CloseArgs.
	 */
	public void close() throws Exception
	{
		CloseArgs e = new CloseArgs();
		close(e);
	}
	abstract void closeInternal(CloseArgs closeArgs, SingleAction<Exception> onComplete) throws Exception;
	/**
	 * Shared body of createOffer (controlling true) and createAnswer (controlling false). The flag
	 * is stored before the hook runs; onCreateSuccess later reads it back to set isOffer.
	 */
	private void create(CreateArgs e, boolean controlling) throws Exception
	{
		if (e == null)
		{
			throw new Exception("createArgs cannot be null.");
		}
		if (getRtpPortMin() > getRtpPortMax())
		{
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		if (!_initialized)
		{
			throw new Exception("Link must be initialized before an offer/answer can be created.");
		}
		try
		{
			synchronized (_stateLock)
			{
				// As with accept, onCreateFailure clears both flags, so a failed create can be
				// retried.
				if (getIsCreating() || getHasCreated())
				{
					throw new Exception("Create can only be invoked once.");
				}
				__controlling = controlling;
				_createArgs = e;
				__isCreating = true;
				__hasCreated = false;
			}
			createInternal(e, controlling, new SingleAction<OfferAnswer>()
			{
				public void invoke(OfferAnswer offerAnswer)
				{
					try
					{
						onCreateSuccess(offerAnswer);
					}
					catch(Exception exception){}
				}
			}, new SingleAction<Exception>()
			{
				public void invoke(Exception ex)
				{
					try
					{
						onCreateFailure(ex);
					}
					catch(Exception exception){}
				}
			});
		}
		catch (Exception ex)
		{
			raiseCreateFailure(e, ex);
			raiseCreateComplete(e);
		}
	}
	public void createAnswer(CreateArgs e) throws Exception
	{
		create(e, false);
	}
	abstract void createInternal(CreateArgs e, boolean controlling, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure) throws Exception;
	public void createOffer(CreateArgs e) throws Exception
	{
		create(e, true);
	}
	/**
	 * Copies the list into a new array under the lock, so callers can iterate while other threads
	 * keep adding candidates.
	 */
	public Candidate[] getAllLocalCandidates()
	{
		synchronized (__allLocalCandidatesLock)
		{
			return __allLocalCandidates.toArray(new Candidate[0]);
		}
	}
	/**
	 * Keeps the candidates' order and duplicates. For example, three cached candidates of which
	 * two are relay give an array with two Relay entries.
	 */
	public CandidateType[] getAllLocalCandidateTypes()
	{
		ArrayList<CandidateType> types = new ArrayList<CandidateType>();
		for (Candidate candidate : getAllLocalCandidates())
		{
			types.add(candidate.getType());
		}
		return types.toArray(new CandidateType[0]);
	}
	public Candidate[] getAllRemoteCandidates()
	{
		synchronized (__allRemoteCandidatesLock)
		{
			return __allRemoteCandidates.toArray(new Candidate[0]);
		}
	}
	public CandidateType[] getAllRemoteCandidateTypes()
	{
		ArrayList<CandidateType> types = new ArrayList<CandidateType>();
		for (Candidate candidate : getAllRemoteCandidates())
		{
			types.add(candidate.getType());
		}
		return types.toArray(new CandidateType[0]);
	}
	
	private Conference _conference;
	public Conference getConference()
	{
		return _conference;
	}
	
	private boolean __controlling;
	public boolean getControlling()
	{
		return __controlling;
	}
	
	private boolean __hasAccepted;
	public boolean getHasAccepted()
	{
		return __hasAccepted;
	}
	
	private boolean __hasClosed;
	public boolean getHasClosed()
	{
		return __hasClosed;
	}
	
	private boolean __hasCreated;
	public boolean getHasCreated()
	{
		return __hasCreated;
	}
	
	private boolean __hasOpened;
	public boolean getHasOpened()
	{
		return __hasOpened;
	}
	
	private boolean __isAccepting;
	public boolean getIsAccepting()
	{
		return __isAccepting;
	}
	
	private boolean __isClosing;
	public boolean getIsClosing()
	{
		return __isClosing;
	}
	
	private boolean __isCreating;
	public boolean getIsCreating()
	{
		return __isCreating;
	}
	
	private boolean __isOpened;
	public boolean getIsOpened()
	{
		return __isOpened;
	}
	
	private boolean __isOpening;
	public boolean getIsOpening()
	{
		return __isOpening;
	}
	
	private OfferAnswer __localOfferAnswer;
	public OfferAnswer getLocalOfferAnswer()
	{
		return __localOfferAnswer;
	}
	
	/**
	 * Package-visible and null from construction. raiseUp passes its current value to LinkUpArgs.
	 */
	Stream[] __negotiatedStreams;
	public Stream[] getNegotiatedStreams()
	{
		return __negotiatedStreams;
	}
	
	private String _peerId;
	public String getPeerId()
	{
		return _peerId;
	}
	public void setPeerId(String value)
	{
		_peerId = value;
	}
	
	private Object _peerState;
	public Object getPeerState()
	{
		return _peerState;
	}
	public void setPeerState(Object value)
	{
		_peerState = value;
	}
	
	/**
	 * Set to true by accept and never cleared here.
	 */
	private boolean __reachedPeer;
	public boolean getReachedPeer()
	{
		return __reachedPeer;
	}
	
	/**
	 * Becomes true once raiseCandidate sees a public or relay local candidate, even a suppressed
	 * one, and stays true.
	 */
	private boolean __reachedServer;
	public boolean getReachedServer()
	{
		return __reachedServer;
	}
	
	private OfferAnswer __remoteOfferAnswer;
	public OfferAnswer getRemoteOfferAnswer()
	{
		return __remoteOfferAnswer;
	}
	
	private String __tieBreaker;
	public String getTieBreaker()
	{
		return __tieBreaker;
	}
	
	/**
	 * Set by raiseUp and never cleared. raiseDown clears isOpened but not this flag, nor
	 * hasOpened.
	 */
	private boolean __wasUp;
	public boolean getWasUp()
	{
		return __wasUp;
	}
	
	/**
	 * Sets servers and streams, stores the caller's callback, and starts initializeInternal.
	 * create and accept throw until the hook reports completion.
	 */
	public void initialize(String[] serverAddresses, Stream[] streams, SingleAction<Link> onCompleted) throws Exception
	{
		setServerAddresses(serverAddresses);
		setStreams(streams);
		_initializeCallback = onCompleted;
		initializeInternal(new SingleAction<Link>()
		{
			public void invoke(Link link)
			{
				try
				{
					initializeComplete(link);
				}
				catch(Exception exception)
				{}
			}
		});
	}
	/**
	 * _initialized is set before the caller's callback runs, so that callback can call createOffer
	 * or accept directly.
	 */
	private void initializeComplete(Link link)
	{
		SingleAction<Link> callback = _initializeCallback;
		_initialized = true;
		if (callback != null)
		{
			callback.invoke(link);
		}
	}
	abstract void initializeInternal(SingleAction<Link> onCompleted);
	/**
	 * Any type other than Private or Relay is labeled public. The stream index is added only when
	 * the SDP media index has a value.
	 */
	private void logCandidate(Candidate candidate, boolean local)
	{
		String type = "";
		if (CandidateType.Private.equals(candidate.getType()))
		{
			type = " private";
		}
		else if (CandidateType.Relay.equals(candidate.getType()))
		{
			type = " relay";
		}
		else
		{
			type = " public";
		}
		String streamIndex = "";
		if (candidate.getSdpMediaIndex().getHasValue())
		{
			streamIndex = fm.StringExtensions.concat(" ", IntegerExtensions.toString(Integer.valueOf(candidate.getSdpMediaIndex().getValue())));
		}
		String sdp = candidate.getSdpCandidateAttribute();
		// Removes one trailing newline per pass, so "x\n\n" becomes "x" before logging.
		while (sdp.endsWith("\n"))
		{
			sdp = fm.StringExtensions.substring(sdp, 0, fm.StringExtensions.getLength(sdp) - 1);
		}
		// For example, this yields "Local SDP relay candidate for stream 0:" followed by a line
		// break and the SDP line.
		fm.Log.debugFormat("{0} SDP{1} candidate for stream{2}:{3}{4}", new String[] { local ? "Local" : "Remote", type, streamIndex, "\n", sdp });
	}
	private void logOfferAnswer(OfferAnswer offerAnswer, boolean local)
	{
		String sdp = offerAnswer.getSdpMessage();
		while (sdp.endsWith("\n"))
		{
			sdp = fm.StringExtensions.substring(sdp, 0, fm.StringExtensions.getLength(sdp) - 1);
		}
		fm.Log.debugFormat("{0} SDP {1}:{2}{3}", new String[] { local ? "Local" : "Remote", offerAnswer.getIsOffer() ? "offer" : "answer", "\n", sdp });
	}
	/**
	 * Reads _acceptArgs before taking the lock. Clearing both flags is what allows accept to be
	 * retried.
	 */
	private void onAcceptFailure(Exception ex)
	{
		AcceptArgs acceptArgs = _acceptArgs;
		synchronized (_stateLock)
		{
			__isAccepting = false;
			__hasAccepted = false;
		}
		if (acceptArgs != null)
		{
			raiseAcceptFailure(acceptArgs, ex);
			raiseAcceptComplete(acceptArgs);
		}
	}
	/**
	 * Whichever of accept and create finishes second flushes the queued candidates. Both
	 * completions check the other's flag under _stateLock, so exactly one of them sees the other
	 * done. A failing candidate is logged and the rest continue.
	 */
	private void onAcceptSuccess()
	{
		AcceptArgs acceptArgs = _acceptArgs;
		synchronized (_stateLock)
		{
			__isAccepting = false;
			__hasAccepted = true;
			if (getHasCreated())
			{
				for (Candidate candidate : _earlyCandidates)
				{
					try
					{
						addRemoteCandidateInternal(candidate);
					}
					catch (Exception ex)
					{
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		if (acceptArgs != null)
		{
			// Success is raised before complete, matching the failure path, which raises failure
			// then complete.
			raiseAcceptSuccess(acceptArgs);
			raiseAcceptComplete(acceptArgs);
		}
	}
	private void onCloseComplete(Exception ex)
	{
		CloseArgs closeArgs = _closeArgs;
		synchronized (_stateLock)
		{
			__isClosing = false;
			__hasClosed = true;
		}
		if (closeArgs != null)
		{
			raiseCloseComplete(closeArgs, ex);
		}
	}
	private void onCreateFailure(Exception ex)
	{
		CreateArgs createArgs = _createArgs;
		synchronized (_stateLock)
		{
			__isCreating = false;
			__hasCreated = false;
		}
		if (createArgs != null)
		{
			raiseCreateFailure(createArgs, ex);
			raiseCreateComplete(createArgs);
		}
	}
	/**
	 * After the flush, the offer/answer is stamped and the link-wide OnOfferAnswer handlers run
	 * before the caller's own success and complete callbacks.
	 */
	private void onCreateSuccess(OfferAnswer offerAnswer) throws Exception
	{
		CreateArgs createArgs = _createArgs;
		synchronized (_stateLock)
		{
			__isCreating = false;
			__hasCreated = true;
			// The mirror of the flush in onAcceptSuccess: a failing early candidate is logged, and
			// the offer/answer is still raised.
			if (getHasAccepted())
			{
				for (Candidate candidate : _earlyCandidates)
				{
					try
					{
						addRemoteCandidateInternal(candidate);
					}
					catch (Exception ex)
					{
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		// isOffer is true for createOffer and false for createAnswer, and the tie breaker is this
		// link's GUID.
		offerAnswer.setIsOffer(getControlling());
		offerAnswer.setTieBreaker(getTieBreaker());
		raiseOfferAnswer(offerAnswer);
		if (createArgs != null)
		{
			raiseCreateSuccess(createArgs, offerAnswer);
			raiseCreateComplete(createArgs);
		}
	}
	/**
	 * Like every per-call raise method here, this builds its args only when the matching callback
	 * is set. It copies the link, offer/answer and dynamic properties from the caller's args and
	 * does not catch exceptions from the callback.
	 */
	private void raiseAcceptComplete(AcceptArgs acceptArgs)
	{
		if (acceptArgs.getOnComplete() != null)
		{
			AcceptCompleteArgs e = new AcceptCompleteArgs();
			e.setLink((Link) this);
			e.setOfferAnswer(acceptArgs.getOfferAnswer());
			e.setDynamicProperties(acceptArgs.getDynamicProperties());
			acceptArgs.getOnComplete().invoke(e);
		}
	}
	private void raiseAcceptFailure(AcceptArgs acceptArgs, Exception ex)
	{
		if (acceptArgs.getOnFailure() != null)
		{
			AcceptFailureArgs e = new AcceptFailureArgs();
			e.setLink((Link) this);
			e.setOfferAnswer(acceptArgs.getOfferAnswer());
			e.setDynamicProperties(acceptArgs.getDynamicProperties());
			e.setException(ex);
			acceptArgs.getOnFailure().invoke(e);
		}
	}
	private void raiseAcceptSuccess(AcceptArgs acceptArgs)
	{
		if (acceptArgs.getOnSuccess() != null)
		{
			AcceptSuccessArgs e = new AcceptSuccessArgs();
			e.setLink((Link) this);
			e.setOfferAnswer(acceptArgs.getOfferAnswer());
			e.setDynamicProperties(acceptArgs.getDynamicProperties());
			acceptArgs.getOnSuccess().invoke(e);
		}
	}
	/**
	 * Classifies a local candidate and updates reachedServer before filtering by the suppression
	 * flags. For example, a relay candidate with SuppressRelayCandidates set marks the server
	 * reached but is neither raised, cached nor logged.
	 */
	void raiseCandidate(Candidate candidate) throws Exception
	{
		boolean priv = CandidateType.Private.equals(candidate.getType());
		boolean pub = CandidateType.Public.equals(candidate.getType());
		boolean relay = CandidateType.Relay.equals(candidate.getType());
		__reachedServer = __reachedServer || pub || relay;
		if (((priv && !getSuppressPrivateCandidates()) || (pub && !getSuppressPublicCandidates())) || (relay && !getSuppressRelayCandidates()))
		{
			LinkCandidateArgs e = new LinkCandidateArgs();
			e.setLink((Link) this);
			e.setConference(getConference());
			e.setCandidate(candidate);
			e.setDynamicProperties(getDynamicProperties());
			SingleAction<LinkCandidateArgs> onCandidate = _onCandidate;
			if (onCandidate != null)
			{
				// Caching happens only when a handler exists, so getAllLocalCandidates lists only
				// candidates actually delivered to a handler.
				cacheLocalCandidate(candidate);
				if (fm.Log.getIsDebugEnabled())
				{
					logCandidate(candidate, true);
				}
				try
				{
					onCandidate.invoke(e);
				}
				catch (Exception ex)
				{
					// If a handler marks the exception handled, it stops here. Otherwise it is
					// rethrown asynchronously with a tag naming the event.
					if (!raiseUnhandledException(ex))
					{
						AsyncException.asyncThrow(ex, "Link -> OnCandidate");
					}
				}
			}
		}
	}
	private void raiseCloseComplete(CloseArgs closeArgs, Exception ex)
	{
		if (closeArgs.getOnComplete() != null)
		{
			CloseCompleteArgs e = new CloseCompleteArgs();
			e.setLink((Link) this);
			e.setDynamicProperties(closeArgs.getDynamicProperties());
			e.setReason(closeArgs.getReason());
			e.setException(ex);
			closeArgs.getOnComplete().invoke(e);
		}
	}
	private void raiseCreateComplete(CreateArgs createArgs)
	{
		if (createArgs.getOnComplete() != null)
		{
			CreateCompleteArgs e = new CreateCompleteArgs();
			e.setLink((Link) this);
			e.setDynamicProperties(createArgs.getDynamicProperties());
			createArgs.getOnComplete().invoke(e);
		}
	}
	private void raiseCreateFailure(CreateArgs createArgs, Exception ex)
	{
		if (createArgs.getOnFailure() != null)
		{
			CreateFailureArgs e = new CreateFailureArgs();
			e.setLink((Link) this);
			e.setDynamicProperties(createArgs.getDynamicProperties());
			e.setException(ex);
			createArgs.getOnFailure().invoke(e);
		}
	}
	private void raiseCreateSuccess(CreateArgs createArgs, OfferAnswer offerAnswer)
	{
		if (createArgs.getOnSuccess() != null)
		{
			CreateSuccessArgs e = new CreateSuccessArgs();
			e.setLink((Link) this);
			e.setDynamicProperties(createArgs.getDynamicProperties());
			e.setOfferAnswer(offerAnswer);
			createArgs.getOnSuccess().invoke(e);
		}
	}
	/**
	 * Runs at most once per link, checked under its own lock. Streams receive the event before the
	 * link's OnDown handlers. hasOpened is left untouched, so it stays true after a down that
	 * followed an up.
	 */
	void raiseDown(Exception exception, String reason) throws Exception
	{
		synchronized (_raisedDownLock)
		{
			if (_raisedDown)
			{
				return;
			}
			_raisedDown = true;
		}
		synchronized (_stateLock)
		{
			__isOpening = false;
			__isOpened = false;
		}
		LinkDownArgs e = new LinkDownArgs();
		e.setLink((Link) this);
		e.setConference(getConference());
		e.setException(exception);
		e.setReason(reason);
		e.setDynamicProperties(getDynamicProperties());
		for (Stream stream : getStreams())
		{
			stream.raiseDown(e);
		}
		SingleAction<LinkDownArgs> onDown = _onDown;
		if (onDown != null)
		{
			try
			{
				onDown.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnDown");
				}
			}
		}
	}
	/**
	 * Runs at most once per link and marks the link as opening. The initiator flag is passed
	 * through to streams and handlers unchanged.
	 */
	void raiseInit(boolean initiator) throws Exception
	{
		synchronized (_raisedInitLock)
		{
			if (_raisedInit)
			{
				return;
			}
			_raisedInit = true;
		}
		synchronized (_stateLock)
		{
			__isOpening = true;
		}
		LinkInitArgs e = new LinkInitArgs();
		e.setLink((Link) this);
		e.setConference(getConference());
		e.setInitiator(initiator);
		e.setDynamicProperties(getDynamicProperties());
		for (Stream stream : getStreams())
		{
			stream.raiseInit(e);
		}
		SingleAction<LinkInitArgs> onInit = _onInit;
		if (onInit != null)
		{
			try
			{
				onInit.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnInit");
				}
			}
		}
	}
	/**
	 * Stores the local offer/answer before dispatch, so handlers can already read it through
	 * getLocalOfferAnswer.
	 */
	void raiseOfferAnswer(OfferAnswer offerAnswer) throws Exception
	{
		__localOfferAnswer = offerAnswer;
		if (fm.Log.getIsDebugEnabled())
		{
			logOfferAnswer(offerAnswer, true);
		}
		LinkOfferAnswerArgs e = new LinkOfferAnswerArgs();
		e.setLink((Link) this);
		e.setConference(getConference());
		e.setOfferAnswer(offerAnswer);
		e.setDynamicProperties(getDynamicProperties());
		SingleAction<LinkOfferAnswerArgs> onOfferAnswer = _onOfferAnswer;
		if (onOfferAnswer != null)
		{
			try
			{
				onOfferAnswer.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnOfferAnswer");
				}
			}
		}
	}
	/**
	 * Passes the subclass's args through unchanged. This method and raiseReceiveRTP do not notify
	 * the streams.
	 */
	void raiseReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception
	{
		SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
		if (onReceiveRTCP != null)
		{
			try
			{
				onReceiveRTCP.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnReceiveRTCP");
				}
			}
		}
	}
	void raiseReceiveRTP(LinkReceiveRTPArgs e) throws Exception
	{
		SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
		if (onReceiveRTP != null)
		{
			try
			{
				onReceiveRTP.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnReceiveRTP");
				}
			}
		}
	}
	/**
	 * Returns the handled flag set by the handler. With no handler it returns false, which makes
	 * every caller rethrow asynchronously. If the handler itself throws, that exception is
	 * rethrown asynchronously and the flag as set so far is still returned.
	 */
	boolean raiseUnhandledException(Exception exception) throws Exception
	{
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null)
		{
			UnhandledExceptionArgs e = new UnhandledExceptionArgs();
			e.setException(exception);
			try
			{
				onUnhandledException.invoke(e);
			}
			catch (Exception ex)
			{
				AsyncException.asyncThrow(ex, "Link -> OnUnhandledException");
			}
			return e.getHandled();
		}
		return false;
	}
	/**
	 * Runs at most once per link. It moves the flags from opening to opened and sets wasUp before
	 * notifying streams and then the OnUp handlers.
	 */
	void raiseUp() throws Exception
	{
		synchronized (_raisedUpLock)
		{
			if (_raisedUp)
			{
				return;
			}
			_raisedUp = true;
		}
		synchronized (_stateLock)
		{
			__isOpening = false;
			__isOpened = true;
			__hasOpened = true;
		}
		LinkUpArgs e = new LinkUpArgs();
		e.setLink((Link) this);
		e.setConference(getConference());
		e.setNegotiatedStreams(getNegotiatedStreams());
		e.setDynamicProperties(getDynamicProperties());
		__wasUp = true;
		for (Stream stream : getStreams())
		{
			stream.raiseUp(e);
		}
		SingleAction<LinkUpArgs> onUp = _onUp;
		if (onUp != null)
		{
			try
			{
				onUp.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Link -> OnUp");
				}
			}
		}
	}
	/**
	 * Delegate.remove undoes a matching combine. The remaining removers work the same way for
	 * their events.
	 */
	public void removeOnCandidate(SingleAction<LinkCandidateArgs> value)
	{
		_onCandidate = (SingleAction) Delegate.remove(_onCandidate, value);
	}
	
	public void removeOnDown(SingleAction<LinkDownArgs> value)
	{
		_onDown = (SingleAction) Delegate.remove(_onDown, value);
	}
	
	public void removeOnInit(SingleAction<LinkInitArgs> value)
	{
		_onInit = (SingleAction) Delegate.remove(_onInit, value);
	}
	
	public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onOfferAnswer = (SingleAction) Delegate.remove(_onOfferAnswer, value);
	}
	
	public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = (SingleAction) Delegate.remove(_onReceiveRTCP, value);
	}
	
	public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = (SingleAction) Delegate.remove(_onReceiveRTP, value);
	}
	
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction) Delegate.remove(_onUnhandledException, value);
	}
	
	public void removeOnUp(SingleAction<LinkUpArgs> value)
	{
		_onUp = (SingleAction) Delegate.remove(_onUp, value);
	}
	
	/**
	 * Package-visible; the value is copied into the args of each link event raised here.
	 */
	void setConference(Conference value)
	{
		_conference = value;
	}
	
	private ArrayList<Candidate> __allLocalCandidates;
	private Object __allLocalCandidatesLock;
	private ArrayList<Candidate> __allRemoteCandidates;
	private Object __allRemoteCandidatesLock;
	/**
	 * Set only by initializeComplete; create and accept throw while it is false.
	 */
	private boolean _initialized;
	private CreateArgs _createArgs;
	private SingleAction<LinkCandidateArgs> _onCandidate;
	private SingleAction<LinkDownArgs> _onDown;
	private SingleAction<LinkInitArgs> _onInit;
	private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
	private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	private SingleAction<LinkUpArgs> _onUp;
	private AcceptArgs _acceptArgs;
	private CloseArgs _closeArgs;
	/**
	 * Remote candidates that arrive before both create and accept have succeeded. Guarded by
	 * _stateLock and flushed by the later of onAcceptSuccess and onCreateSuccess.
	 */
	private ArrayList<Candidate> _earlyCandidates;
	/**
	 * Guards the creating, accepting, closing and opening flags together with _earlyCandidates.
	 */
	private Object _stateLock;
	private SingleAction<Link> _initializeCallback;
	/**
	 * Each once-only event flag has its own lock, separate from _stateLock, and none of them is
	 * ever reset.
	 */
	private boolean _raisedInit;
	private Object _raisedInitLock;
	private boolean _raisedUp;
	private Object _raisedUpLock;
	private boolean _raisedDown;
	private Object _raisedDownLock;
}
