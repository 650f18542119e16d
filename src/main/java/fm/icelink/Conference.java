package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.HashMap;

/// \htmlinclude Conference.Class.Overview.html
/// \htmlinclude Conference.Events.List.html
public class Conference extends fm.icelink.BaseConference
{
	/**
	 * Current signalling provider. Only setSignalProvider changes it, and it also moves the
	 * received-event subscriptions from the old provider to the new one.
	 */
	private SignalProvider __signalProvider;
	
	/**
	 * Dynamic-value key under which cacheLink stores the continuation for onLinkInitialize to read
	 * back and invoke. _peerIdKey, _peerStateKey and _stateKey do the same for the other values
	 * carried across link.initialize.
	 */
	private static String _callbackKey = "fm.icelink.conference.callback";
	/**
	 * Candidates that arrived for a peer before its link was registered, kept in arrival order.
	 * receiveCandidate fills this map and onLinkInitialize drains it. Guarded by
	 * _earlyCandidatesLock.
	 */
	private HashMap<String, ArrayList<Candidate>> _earlyCandidates;
	private Object _earlyCandidatesLock;
	/**
	 * Registered links keyed by peer id. A link is added only in onLinkInitialize and removed only
	 * in performDropLink. The map is guarded by _linksLock, and readers outside the lock work on
	 * snapshot copies.
	 */
	private HashMap<String, Link> _links = new HashMap<String, Link>();
	private Object _linksLock = new Object();
	/**
	 * Zero or a negative value means no limit, as tested in cacheLink.
	 */
	private int _maxLinks;
	private SingleAction<LinkCandidateArgs> _onLinkCandidate;
	/**
	 * Wrappers such as this one are built once in the constructor and kept, so attachEvents and
	 * detachEvents add and remove the very same instance on each Link.
	 */
	private SingleAction<LinkCandidateArgs> _onLinkCandidateEvent;
	private SingleAction<LinkDownArgs> _onLinkDown;
	private SingleAction<LinkDownArgs> _onLinkDownEvent;
	private SingleAction<LinkInitArgs> _onLinkInit;
	private SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkUpArgs> _onLinkUp;
	private SingleAction<LinkUpArgs> _onLinkUpEvent;
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	private static String _peerIdKey = "fm.icelink.conference.peerId";
	private static String _peerStateKey = "fm.icelink.conference.peerState";
	
	/// \cond private
	private boolean _randomizeServers;
	/// \endcond
	
	/// \cond private
	private SingleAction<ReceiveCandidateArgs> _receivedCandidateEvent;
	/// \endcond
	
	/// \cond private
	private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswerEvent;
	/// \endcond
	
	/// \cond private
	private static String _stateKey = "fm.icelink.conference.state";
	/// \endcond
	
	/// \cond private
	private int _timeout;
	/// \endcond
	
	/// \cond private
	private HashMap<String, TimeoutTimer> _timeoutTimers;
	/// \endcond
	
	/// \cond private
	private Object _timeoutTimersLock;
	/// \endcond
	
	/// \cond private
	private void accept(Link link, OfferAnswer offerAnswer, SingleAction<AcceptSuccessArgs> onSuccess) throws Exception
	{
		// Failure handling is fixed here: a failed accept drops the link through onAcceptFailure.
		// onSuccess is null when accepting an answer, and is a continuation that creates the
		// answer when accepting an offer.
		AcceptArgs acceptArgs = new AcceptArgs(offerAnswer);
		acceptArgs.setOnSuccess(onSuccess);
		
		acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>() { public void invoke(AcceptFailureArgs e){try{onAcceptFailure(e);}catch(Exception ex){}} });
		
		link.accept(acceptArgs);
	}
	/// \endcond
	
	/**
	 * Event fired when a link candidate is sent.
	 */
	public void addOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
	{
		// Handlers accumulate through Delegate.combine. Each raise method reads this field once
		// into a local before invoking it.
		_onLinkCandidate = (SingleAction) Delegate.combine(_onLinkCandidate, value);
	}
	
	/**
	 * Event fired when a link goes down.
	 */
	public void addOnLinkDown(SingleAction<LinkDownArgs> value)
	{
		_onLinkDown = (SingleAction) Delegate.combine(_onLinkDown, value);
	}
	
	/**
	 * Event fired when a link is initialized.
	 */
	public void addOnLinkInit(SingleAction<LinkInitArgs> value)
	{
		_onLinkInit = (SingleAction) Delegate.combine(_onLinkInit, value);
	}
	
	/**
	 * Event fired when an offer/answer is sent through a link.
	 */
	public void addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onLinkOfferAnswer = (SingleAction) Delegate.combine(_onLinkOfferAnswer, value);
	}
	
	/**
	 * Event fired when a link receives RTCP packets.
	 */
	public void addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onLinkReceiveRTCP = (SingleAction) Delegate.combine(_onLinkReceiveRTCP, value);
	}
	
	/**
	 * Event fired when a link receives RTP packets.
	 */
	public void addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onLinkReceiveRTP = (SingleAction) Delegate.combine(_onLinkReceiveRTP, value);
	}
	
	/**
	 * Event fired when a link goes up.
	 */
	public void addOnLinkUp(SingleAction<LinkUpArgs> value)
	{
		_onLinkUp = (SingleAction) Delegate.combine(_onLinkUp, value);
	}
	
	/**
	 * Event fired when something goes wrong.
	 */
	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction) Delegate.combine(_onUnhandledException, value);
	}
	
	/// \cond private
	private TimeoutTimer addTimeoutTimer(Link link) throws Exception
	{
		// The timer gets the link as its state object, and timerTimeoutCallback casts it back to
		// Link. The wrapper discards any exception from that callback.
		TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state){try{timerTimeoutCallback(state);}catch(Exception ex){}} }, link);
		
		synchronized(_timeoutTimersLock)
		{
			// Timers are keyed by peer id, so a second timer for the same peer replaces the
			// earlier map entry.
			HashMapExtensions.getItem(_timeoutTimers).put(link.getPeerId(), timer);
		}
		
		return timer;
	}
	/// \endcond
	
	/// \cond private
	private void attachEvents(Link link)
	{
		// Subscribes the conference's shared wrappers. detachEvents removes these same instances.
		link.addOnCandidate(_onLinkCandidateEvent);
		link.addOnUp(_onLinkUpEvent);
		link.addOnReceiveRTP(_onLinkReceiveRTPEvent);
		link.addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		link.addOnDown(_onLinkDownEvent);
	}
	/// \endcond
	
	/// \cond private
	private void attachSignalEvents()
	{
		// The provider is read once into a local so both subscriptions target the same provider.
		// With no provider, nothing is attached.
		SignalProvider provider = __signalProvider;
		if (provider != null)
		{
			provider.addReceivedOfferAnswer(_receivedOfferAnswerEvent);
			provider.addReceivedCandidate(_receivedCandidateEvent);
		}
	}
	/// \endcond
	
	/// \cond private
	private void cacheLink(String peerId, Object peerState, final DoubleAction<Link, Object> callback, final Object state) throws Exception
	{
		Link link = null;
		
		synchronized(_linksLock)
		{
			// A new cacheLink for a peer that already has a link drops the old link first.
			// _linksLock is already held here, so the removal in performDropLink re-enters the
			// same monitor.
			if (_links.containsKey(peerId))
			{
				String reason = "Peer is reconnecting.";
				dropLink(peerId, new Exception(reason), reason, false, false, false);
			}
			
			// Example: with maxLinks 2 and two links registered, 2 < 2 fails, no Link is created
			// and the continuation gets null below. With maxLinks 0, the limit check is skipped.
			// Only registered links are counted, so links that are still initializing do not count
			// toward the limit.
			if (getMaxLinks() <= 0 || HashMapExtensions.getCount(_links) < getMaxLinks())
			{
				link = new Link();
			
				if (peerId != null)
				{
					link.setDynamicValue(_peerIdKey, peerId);
				}
			
				if (peerState != null)
				{
					link.setDynamicValue(_peerStateKey, peerState);
				}
			
				// The continuation is stored even though the other values are skipped when null,
				// because onLinkInitialize invokes it unconditionally.
				link.setDynamicValue(_callbackKey, callback);
				
				if (state != null)
				{
					link.setDynamicValue(_stateKey, state);
				}
				
				// Stays null when the conference has no server addresses, and that null is what
				// link.initialize receives.
				String[] serverAddresses = null;
				
				if (getServerAddresses() != null)
				{
					// The addresses are copied into a local array, so the shuffle below reorders
					// only this link's list.
					serverAddresses = new String[ArrayExtensions.getLength(getServerAddresses())];
					
					for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++)
					{
						serverAddresses[i] = getServerAddresses()[i];
					}
					
					if (getRandomizeServers() && ArrayExtensions.getLength(serverAddresses) > 1)
					{                  
						// Walks i from the last index down to 1 and swaps position i with j =
						// LockedRandomizer.next(i + 1). With three addresses, that means one draw
						// for i = 2 and one for i = 1. A single address is left as it is.
						for (int i = ArrayExtensions.getLength(serverAddresses) - 1; i > 0; i--)
						{
							int j = LockedRandomizer.next(i + 1);
							String temp = serverAddresses[i];
							serverAddresses[i] = serverAddresses[j];
							serverAddresses[j] = temp;
						}
					}
				}
				
				// Initialization completes through onLinkInitialize, which registers the link and
				// then invokes the stored continuation. The wrapper discards exceptions from it.
				link.initialize(serverAddresses, getStreams(), new SingleAction<Link>() { public void invoke(Link link){try{onLinkInitialize(link);}catch(Exception ex){}} });
			}
		}
		
		// Only the refused case calls the continuation here, and it passes null. Both
		// continuations in this class do nothing when the link is null.
		if (link == null)
		{
			callback.invoke(link, state);
		}
	}
	/// \endcond
	
	public Conference(String serverAddress, int serverPort, Stream[] streams) throws Exception
	{
		// Joins host and port with the pattern "{0}:{1}", so port 3478 gives the host text
		// followed by ":3478". It then delegates to the array constructor.
		this(new String[]{fm.StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(serverPort))}, streams);
	}
	
	public Conference(String serverAddress, Stream stream) throws Exception
	{
		this(new String[]{serverAddress}, new Stream[]{stream});
	}
	
	public Conference(String serverAddress, Stream[] streams) throws Exception
	{
		this(new String[]{serverAddress}, streams);
	}
	
	public Conference(String serverAddress, int serverPort, Stream stream) throws Exception
	{
		this(new String[]{fm.StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(serverPort))}, new Stream[]{stream});
	}
	
	/**
	 * Main constructor; every other overload ends here. It stores the servers, orders the streams,
	 * sets the default timeout and builds the shared event wrappers.
	 */
	public Conference(String[] serverAddresses, Stream[] streams) throws Exception
	{
		_earlyCandidates = new HashMap<String, ArrayList<Candidate>>();
		_earlyCandidatesLock = new Object();
		_timeoutTimers = new HashMap<String, TimeoutTimer>();
		_timeoutTimersLock = new Object();
	
		setServerAddresses(serverAddresses);
		
		// Example: streams [video v1, data d1, audio a1, video v2] become [a1, v1, v2, d1], and
		// each group keeps the caller's order. A null streams array fails in the first loop.
		ArrayList<Stream> streamsArrayList = new ArrayList<Stream>();
		
		// audio streams first, then video, then everything else
		for (StreamType t : new StreamType[]{StreamType.Audio, StreamType.Video})
		{
			for (Stream s : streams)
			{
				StreamType type = s.getType();
				if (type == t)
				{
					streamsArrayList.add(s);
				}
			}
		}
		
		for (Stream s : streams)
		{
			StreamType type = s.getType();
			if (type != StreamType.Audio && type != StreamType.Video)
			{
				streamsArrayList.add(s);
			}
		}
		
		setStreams(streamsArrayList.toArray(new Stream[]{}));
		
		// Default connect timeout of 30000 ms, which is 30 seconds. createAndSend reads it each
		// time it starts a link's timer.
		setTimeout(30000);
		
		// Each wrapper forwards to a process method and discards any exception it throws, so a
		// failing handler never propagates back into the Link or SignalProvider that fired the
		// event.
		_onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e){try{processOnLinkCandidate(e);}catch(Exception ex){}} };
		
		_onLinkUpEvent = new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e){try{processOnLinkUp(e);}catch(Exception ex){}} };
		
		_onLinkDownEvent = new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e){try{processOnLinkDown(e);}catch(Exception ex){}} };
		
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e){try{processOnLinkReceiveRTP(e);}catch(Exception ex){}} };
		
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() { public void invoke(LinkReceiveRTCPArgs e){try{processOnLinkReceiveRTCP(e);}catch(Exception ex){}} };
		
		_receivedOfferAnswerEvent = new SingleAction<ReceiveOfferAnswerArgs>() { public void invoke(ReceiveOfferAnswerArgs e){try{processReceivedOfferAnswer(e);}catch(Exception ex){}} };
		
		_receivedCandidateEvent = new SingleAction<ReceiveCandidateArgs>() { public void invoke(ReceiveCandidateArgs e){try{processReceivedCandidate(e);}catch(Exception ex){}} };
	}
	
	public Conference(Stream stream) throws Exception
	{
		this(new String[]{}, new Stream[]{stream});
	}
	
	public Conference(Stream[] streams) throws Exception
	{
		this(new String[]{}, streams);
	}
	
	public Conference(String[] serverAddresses, Stream stream) throws Exception
	{
		this(serverAddresses, new Stream[]{stream});
	}
	
	/**
	 * If the conference is an offerer, it creates and sends an offer.
	 * Otherwise, it creates and sends an answer.
	 */
	private void createAndSend(Link link, boolean initiator) throws Exception
	{
		// The timer starts before the offer or answer is created, so the timeout covers the whole
		// negotiation until processOnLinkUp removes it. The timeout is read per link, so changing
		// it affects only links started afterwards.
		addTimeoutTimer(link).start(getTimeout());
		
		CreateArgs createArgs = new CreateArgs();
		
		createArgs.setOnFailure(new SingleAction<CreateFailureArgs>() { public void invoke(CreateFailureArgs e){try{onCreateFailure(e);}catch(Exception ex){}}});
		
		createArgs.setOnSuccess(new SingleAction<CreateSuccessArgs>() { public void invoke(CreateSuccessArgs e){try{onCreateSuccess(e);}catch(Exception ex){}}});
		
		if (initiator)
		{
			link.createOffer(createArgs);
		}
		else
		{
			link.createAnswer(createArgs);
		}
		
		// The init event is raised after createOffer or createAnswer returns. The create results
		// arrive separately through onCreateSuccess or onCreateFailure.
		LinkInitArgs e = new LinkInitArgs();
		e.setLink(link);
		e.setInitiator(initiator);
		raiseLinkInit(e);
	}
	
	private void createAndSendAnswer(Link link) throws Exception
	{
		createAndSend(link, false);
	}
	
	private void createAndSendOffer(Link link) throws Exception
	{
		createAndSend(link, true);
	}
	
	/// \cond private
	private void detachEvents(Link link)
	{
		link.removeOnCandidate(_onLinkCandidateEvent);
		link.removeOnUp(_onLinkUpEvent);
		link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		link.removeOnDown(_onLinkDownEvent);
	}
	/// \endcond
	
	/// \cond private
	private void detachSignalEvents()
	{
		SignalProvider provider = __signalProvider;
		if (provider != null)
		{
			provider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
			provider.removeReceivedCandidate(_receivedCandidateEvent);
		}
	}
	/// \endcond
	
	/// \cond private
	private boolean dropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles) throws Exception
	{
		// With no timer for the peer, the link is dropped directly. With a timer, the timer is
		// removed first, and the drop proceeds only when called from the timeout itself or when
		// stop() returns true.
		TimeoutTimer timer = getTimeoutTimer(peerId);
	
		if (timer != null)
		{
			removeTimeoutTimer(peerId);
	
			if (timedOut || timer.stop())
			{
				return performDropLink(peerId, exception, reason, closed, switchingRoles);
			}
	
			// True is returned here even though nothing is dropped in this branch.
			return true;
		}
		else
		{
			return performDropLink(peerId, exception, reason, closed, switchingRoles);
		}
	}
	/// \endcond
	
	/// \cond private
	public Link getLink(String peerId)
	{
		Link link = null;
		
		synchronized(_linksLock)
		{
			// The Holder receives tryGetValue's out value. It stays null when the peer has no
			// registered link.
			Holder<Link> holder = new Holder<Link>(link);
			HashMapExtensions.tryGetValue(_links, peerId, holder);
			link = holder.getValue();
		}
		
		return link;
	}
	/// \endcond
	
	/**
	 * Links represent a point-to-point connection over a set of streams to a
	 * single peer.
	 */
	public Link[] getLinks()
	{
		// The values are copied under the lock, so callers can iterate, send or unlink without
		// holding _linksLock.
		ArrayList<Link> temp = new ArrayList<Link>();
		
		synchronized(_linksLock)
		{
			for (Link l : HashMapExtensions.getValues(_links))
			{
				temp.add(l);
			}
		}
	
		return temp.toArray(new Link[]{});
	}
	
	/**
	 * The maximum number of links allowed.
	 */
	public int getMaxLinks()
	{
		return _maxLinks;
	}
	
	/**
	 * Gets the IDs of the peers to which the conference is linked.
	 */
	public String[] getPeerIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		Link[] links = getLinks();
	
		for (Link l : links)
		{
			result.add(l.getPeerId());
		}
	
		return result.toArray(new String[]{});
	}
	
	/**
	 * Returns the state of the peer with the specified ID, if it is in a link.
	 */
	public Object getPeerState(String peerId)
	{
		// Returns null when no link is registered for the peer.
		Link link = getLink(peerId);
	
		if (link == null)
		{
			return null;
		}
	
		return link.getPeerState();
	}
	
	/**
	 * Gets the states of the peers to which the conference is linked synchronously.
	 */
	public HashMap<String, Object> getPeerStates()
	{
		// Built from a snapshot, so links registered or dropped during the loop may or may not
		// appear.
		HashMap<String, Object> dict = new HashMap<String, Object>();
		Link[] links = getLinks();
		
		for (Link l : links)
		{
			HashMapExtensions.getItem(dict).put(l.getPeerId(), l.getPeerState());
		}
	
		return dict;
	}
	
	/**
	 * Randomize the order of the servers on each connection attempt.
	 */
	public boolean getRandomizeServers()
	{
		return _randomizeServers;
	}
	
	/**
	 * Signals offers/answers and candidates with other peers.
	 */
	public SignalProvider getSignalProvider()
	{
		return __signalProvider;
	}
	
	/**
	 * Time limit for allocating a link, in milliseconds. Should be set to the
	 * length of time you're willing to wait for peers to respond to offers.
	 */
	public int getTimeout()
	{
		return _timeout;
	}
	
	/// \cond private
	private TimeoutTimer getTimeoutTimer(String peerId)
	{
		TimeoutTimer timer = null;
		
		synchronized(_timeoutTimersLock)
		{
			Holder<TimeoutTimer> holder = new Holder<TimeoutTimer>(timer);
			HashMapExtensions.tryGetValue(_timeoutTimers, peerId, holder);
			timer = holder.getValue();
		}
		
		return timer;
	}
	/// \endcond
	
	/**
	 * Checks if the conference is linked to the specified peer.
	 */
	public boolean isLinked(String peerId)
	{
		return getLink(peerId) != null;
	}
	
	/**
	 * Sends an offer to the specified peer, initiating a link if one does not
	 * already exist.
	 */
	public void link(String peerId, Object peerState) throws Exception
	{
		// Offering side: the continuation turns the initialized link into an offer. No extra state
		// is carried, so null is passed.
		cacheLink(peerId, peerState, new DoubleAction<Link, Object>() { public void invoke(Link link, Object state){try{linkCacheLinkCallback(link, state);}catch(Exception ex){}} }, null);
	}
	
	/**
	 * Sends an offer to the specified peer, initiating a link if one does not
	 * already exist.
	 */
	public void link(String peerId) throws Exception
	{
		link(peerId, null);
	}
	
	/// \cond private
	private void linkCacheLinkCallback(Link link, Object state) throws Exception
	{
		// A null link means cacheLink refused it because the link limit was reached, so no offer
		// is sent.
		if (link != null)
		{
			createAndSendOffer(link);
		}
	}
	/// \endcond
	
	/// \cond private
	private void onAcceptFailure(AcceptFailureArgs e) throws Exception
	{
		// Only the exception from the failed accept is passed; there is no reason text.
		dropLink(e.getLink().getPeerId(), e.getException(), null, false, false, false);
	}
	/// \endcond
	
	/// \cond private
	private void onCreateFailure(CreateFailureArgs e) throws Exception
	{
		dropLink(e.getLink().getPeerId(), e.getException(), null, false, false, false);
	}
	/// \endcond
	
	/// \cond private
	private void onCreateSuccess(CreateSuccessArgs e) throws Exception
	{
		// Errors while signalling or raising are logged and not rethrown, and the link's timeout
		// timer keeps running.
		try
		{
			raiseLinkOfferAnswer(e.getLink(), e.getOfferAnswer());
		}
		catch (Exception ex)
		{
			Log.error("Could not raise created offer/answer.", ex);
		}
	}
	/// \endcond
	
	/// \cond private
	private void onLinkInitialize(Link link) throws Exception
	{
		String peerId;
		Object value = link.getDynamicValue(_peerIdKey);
		// tryCast yields null when no String is stored, which happens when cacheLink was given a
		// null peer id.
		peerId = Global.tryCast(value, String.class);
		
		Object peerState = link.getDynamicValue(_peerStateKey);
		// cacheLink always stores the continuation, so this cast is expected to succeed. Peer
		// state and state may come back null when they were not stored.
		DoubleAction<Link, Object> callback = (DoubleAction<Link, Object>)link.getDynamicValue(_callbackKey);
		Object state = link.getDynamicValue(_stateKey);
		link.setPeerId(peerId);
		link.setPeerState(peerState);
		link.setConference(this);
		// link.copyFrom(this) runs before events are attached and before the link becomes visible
		// in _links.
		link.copyFrom(this);
		
		attachEvents(link);
		
		// From this point getLink finds the link, so candidates received now go straight to
		// link.addRemoteCandidate instead of into the early-candidate buffer.
		synchronized(_linksLock)
		{
			HashMapExtensions.getItem(_links).put(link.getPeerId(), link);
		}
		
		ArrayList<Candidate> candidates = null;
		
		// The buffered list is fetched under the lock, and the replay below runs outside it.
		synchronized(_earlyCandidatesLock)
		{
			Holder<ArrayList<Candidate>> holder = new Holder<ArrayList<Candidate>>(candidates);
			HashMapExtensions.tryGetValue(_earlyCandidates, link.getPeerId(), holder);
			candidates = holder.getValue();
		}
	
		if (candidates != null)
		{
			// Each buffered candidate goes through receiveCandidate, which now finds the
			// registered link and passes the candidate to addRemoteCandidate in arrival order.
			for (Candidate c : candidates)
			{
				receiveCandidate(c, link.getPeerId());
			}
			
			// The buffer entry is removed only after the replay has finished.
			synchronized(_earlyCandidatesLock)
			{
				HashMapExtensions.remove(_earlyCandidates, link.getPeerId());
			}
		}
	
		// The continuation runs last, after the link is registered and has its early candidates.
		// It then creates an offer or accepts the stored offer.
		callback.invoke(link, state);
	}
	/// \endcond
	
	/// \cond private
	private boolean performDropLink(String peerId, Exception exception, String reason, boolean closed, boolean switchingRoles) throws Exception
	{
		// Returns false when no link is registered for the peer, for example on a second drop for
		// the same peer.
		Link link = getLink(peerId);
	
		if (link == null)
		{
			return false;
		}
		else
		{
			synchronized(_linksLock)
			{
				// Removal here and detachEvents below both happen before close, so the close
				// cannot route a down event for this link back into dropLink.
				HashMapExtensions.remove(_links, peerId);
			}
			
			detachEvents(link);
	
			// closed is true when the drop came from the link's own down event, so an
			// already-closed link is not closed again.
			if (!closed)
			{
				link.close(new CloseArgs(reason));
			}
	
			LinkDownArgs e = new LinkDownArgs();
			e.setLink(link);
			e.setException(exception);
			e.setReason(reason);
			e.setIsSwitchingRoles(switchingRoles);
			// Only receiveOfferAnswer sets switchingRoles, and it then calls cacheLink to answer
			// the peer's offer.
			raiseLinkDown(e);
	
			return true;
		}
	}
	/// \endcond
	
	/// \cond private
	private void processOnLinkCandidate(LinkCandidateArgs e) throws Exception
	{
		try
		{
			raiseLinkCandidate(e);
		}
		catch (Exception ex)
		{
			Log.error("Could not raise link candidate.", ex);
		}
	}
	/// \endcond
	
	/// \cond private
	private void processOnLinkDown(LinkDownArgs e) throws Exception
	{
		// closed is true because the link has already gone down by itself. dropLink still checks
		// the timer before dropping.
		dropLink(e.getLink().getPeerId(), e.getException(), e.getReason(), false, true, false);
	}
	/// \endcond
	
	/// \cond private
	private void processOnLinkReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception
	{
		try
		{
			raiseLinkReceiveRTCP(e);
		}
		catch (Exception ex)
		{
			Log.error("Could not raise link-received RTCP packets.", ex);
		}
	}
	/// \endcond
	
	/// \cond private
	private void processOnLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
	{
		try
		{
			raiseLinkReceiveRTP(e);
		}
		catch (Exception ex)
		{
			Log.error("Could not raise link-received RTP packets.", ex);
		}
	}
	/// \endcond
	
	/// \cond private
	private void processOnLinkUp(LinkUpArgs e) throws Exception
	{
		// A link is reported up only while it still has a pending timer. Without a timer, nothing
		// is raised.
		TimeoutTimer timer = getTimeoutTimer(e.getLink().getPeerId());
	
		if (timer != null)
		{
			removeTimeoutTimer(e.getLink().getPeerId());
	
			// If stop() returns true, the up event is raised. Otherwise the link is closed instead
			// of being reported up.
			if (timer.stop())
			{
				raiseLinkUp(e);
			}
			else
			{
				e.getLink().close();
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void processReceivedCandidate(ReceiveCandidateArgs e) throws Exception
	{
		receiveCandidate(e.getCandidate(), e.getPeerId());
	}
	/// \endcond
	
	/// \cond private
	private void processReceivedOfferAnswer(ReceiveOfferAnswerArgs e) throws Exception
	{
		receiveOfferAnswer(e.getOfferAnswer(), e.getPeerId(), e.getPeerState());
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkCandidate(LinkCandidateArgs e) throws Exception
	{
		// The candidate is signalled to the peer first, and user handlers see it afterwards. A
		// signalling error goes to the unhandled-exception handlers and, if none marks it handled,
		// is rethrown asynchronously.
		if (getSignalProvider() != null)
		{
			try
			{
				SendCandidateArgs args = new SendCandidateArgs();
				args.setCandidate(e.getCandidate());
				args.setPeerId(e.getLink().getPeerId());
				args.setPeerState(e.getLink().getPeerState());
				getSignalProvider().sendCandidate(args);
			}
			catch(Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
				}
			}
		}
		
		// Conference and dynamic properties are filled into the link's event args before user
		// handlers run.
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkCandidateArgs> onLinkCandidate = _onLinkCandidate;
		if (onLinkCandidate != null)
		{
			try
			{
				onLinkCandidate.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkCandidate");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkDown(LinkDownArgs e) throws Exception
	{
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkDownArgs> onLinkDown = _onLinkDown;
		if (onLinkDown != null)
		{
			try
			{
				onLinkDown.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkDown");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkInit(LinkInitArgs e) throws Exception
	{
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkInitArgs> onLinkInit = _onLinkInit;
		if (onLinkInit != null)
		{
			try
			{
				onLinkInit.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkInit");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkOfferAnswer(Link link, OfferAnswer offerAnswer) throws Exception
	{
		// Same order as for candidates: the offer/answer is sent to the peer with the link's peer
		// id and state, and then handlers get a new LinkOfferAnswerArgs.
		if (getSignalProvider() != null)
		{
			try
			{
				SendOfferAnswerArgs args = new SendOfferAnswerArgs();
				args.setOfferAnswer(offerAnswer);
				args.setPeerId(link.getPeerId());
				args.setPeerState(link.getPeerState());
				getSignalProvider().sendOfferAnswer(args);
			}
			catch(Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
				}
			}
		}
		
		SingleAction<LinkOfferAnswerArgs> onLinkOfferAnswer = _onLinkOfferAnswer;
		if (onLinkOfferAnswer != null)
		{
			try
			{
				LinkOfferAnswerArgs e = new LinkOfferAnswerArgs();
				e.setConference(this);
				e.setLink(link);
				e.setOfferAnswer(offerAnswer);
				e.setDynamicProperties(super.getDynamicProperties());
				onLinkOfferAnswer.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkOfferAnswer");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception
	{
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkReceiveRTCPArgs> onLinkReceiveRTCP = _onLinkReceiveRTCP;
		if (onLinkReceiveRTCP != null)
		{
			try
			{
				onLinkReceiveRTCP.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTCP");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
	{
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkReceiveRTPArgs> onLinkReceiveRTP = _onLinkReceiveRTP;
		if (onLinkReceiveRTP != null)
		{
			try
			{
				onLinkReceiveRTP.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTP");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private void raiseLinkUp(LinkUpArgs e) throws Exception
	{
		e.setConference(this);
		e.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkUpArgs> onLinkUp = _onLinkUp;
		if (onLinkUp != null)
		{
			try
			{
				onLinkUp.invoke(e);
			}
			catch (Exception ex)
			{
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "Conference -> OnLinkUp");
				}
			}
		}
	}
	/// \endcond
	
	/// \cond private
	private boolean raiseUnhandledException(Exception exception) throws Exception
	{
		// Returns whether a handler set Handled. With no handler it returns false, and callers
		// then rethrow asynchronously.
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
				// A handler that throws is reported asynchronously, and any Handled flag it set
				// before throwing is still returned.
				AsyncException.asyncThrow(ex, "Conference -> OnUnhandledException");
			}
			
			return e.getHandled();
		}
		else
		{
			return false;
		}
	}
	/// \endcond
	
	/**
	 * Receive a candidate from a specific peer.
	 */
	public void receiveCandidate(Candidate candidate, String peerId) throws Exception
	{
		// Example: a candidate for peer p that arrives before p's link is registered is appended
		// to p's buffered list, and onLinkInitialize replays it later. Candidates for a peer whose
		// link never registers stay in the buffer.
		Link link = getLink(peerId);
	
		if (link == null)
		{
			synchronized (_earlyCandidatesLock)
			{
				ArrayList<Candidate> candidates = null;
				Holder<ArrayList<Candidate>> holder = new Holder<ArrayList<Candidate>>(candidates);
				boolean found = HashMapExtensions.tryGetValue(_earlyCandidates, peerId, holder);
				candidates = holder.getValue();
	
				// The list is created on the first early candidate for a peer and reused for the
				// ones after it.
				if (!found)
				{
					candidates = new ArrayList<Candidate>();
					HashMapExtensions.getItem(_earlyCandidates).put(peerId, candidates);
				}
	
				candidates.add(candidate);
			}
	
			Log.debug("Candidate cached for future link that does not yet exist.");
		}
		else
		{
			link.addRemoteCandidate(candidate);
		}
	}
	
	/**
	 * Receive an offer/answer from a specific peer when there is no known
	 * peer state.
	 */
	public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId) throws Exception
	{
		receiveOfferAnswer(offerAnswer, peerId, null);
	}
	
	/**
	 * Receive an offer/answer from a specific peer, optionally passing
	 * along the state of that peer.
	 */
	public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState) throws Exception
	{
		Link link = getLink(peerId);
	
		// Offer with an opened link: the link is dropped and rebuilt. Offer while the local link
		// is not yet opened: both sides offered, and the tie breakers decide who answers. Answer:
		// it is accepted on the existing link.
		if (offerAnswer.getIsOffer())
		{
			if (link != null)
			{
				if (link.getIsOpened())
				{
					dropLink(peerId, new Exception("Peer is offering new link."), null, false, false, false);
				}
				else
				{
					// If the local tie breaker compares greater, the incoming offer is ignored and
					// this side stays the offerer. If it compares equal or less, the local link is
					// dropped with switchingRoles set and this side answers.
					if (link.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0)
					{
						return;
					}
	
					dropLink(peerId, new Exception("Multiple offers detected. Switching to answering role."), null, false, false, true);
				}
			}
	
			// The received offer travels as the cacheLink state and reaches
			// receiveOfferAnswerCacheLinkCallback once the link is initialized.
			cacheLink(peerId, peerState, new DoubleAction<Link, Object>() { public void invoke(Link link, Object state){try{receiveOfferAnswerCacheLinkCallback(link, state);}catch(Exception ex){}} }, offerAnswer);
		}
		else
		{
			if (link != null)
			{
				// Accepting an answer needs no follow-up, so onSuccess is null.
				accept(link, offerAnswer, null);
			}
			else
			{
				// An answer with no link is only logged, for example when it arrives after the
				// link timed out and was dropped.
				Log.warn("Answer received, but no link exists!");
			}
		}
	}
	
	/// \cond private
	private void receiveOfferAnswerCacheLinkAcceptCallback(AcceptSuccessArgs e) throws Exception
	{
		createAndSendAnswer(e.getLink());
	}
	/// \endcond
	
	/// \cond private
	private void receiveOfferAnswerCacheLinkCallback(Link link, Object state) throws Exception
	{
		if (link != null)
		{
			// The cast holds because cacheLink was given the offer as its state.
			OfferAnswer offerAnswer = (OfferAnswer)state;
	
			// The answer is created and sent only after the remote offer is accepted, and that
			// step also starts this link's timeout timer.
			accept(link, offerAnswer, new SingleAction<AcceptSuccessArgs>() { public void invoke(AcceptSuccessArgs e){try{receiveOfferAnswerCacheLinkAcceptCallback(e);}catch(Exception ex){}} });
		}
	}
	/// \endcond
	
	/**
	 * Event fired when a link candidate is sent.
	 */
	public void removeOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
	{
		_onLinkCandidate = (SingleAction) Delegate.remove(_onLinkCandidate, value);
	}
	
	/**
	 * Event fired when a link goes down.
	 */
	public void removeOnLinkDown(SingleAction<LinkDownArgs> value)
	{
		_onLinkDown = (SingleAction) Delegate.remove(_onLinkDown, value);
	}
	
	/**
	 * Event fired when a link is initialized.
	 */
	public void removeOnLinkInit(SingleAction<LinkInitArgs> value)
	{
		_onLinkInit = (SingleAction) Delegate.remove(_onLinkInit, value);
	}
	
	/**
	 * Event fired when an offer/answer is sent through a link.
	 */
	public void removeOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onLinkOfferAnswer = (SingleAction) Delegate.remove(_onLinkOfferAnswer, value);
	}
	
	/**
	 * Event fired when a link receives RTCP packets.
	 */
	public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onLinkReceiveRTCP = (SingleAction) Delegate.remove(_onLinkReceiveRTCP, value);
	}
	
	/**
	 * Event fired when a link receives RTP packets.
	 */
	public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onLinkReceiveRTP = (SingleAction) Delegate.remove(_onLinkReceiveRTP, value);
	}
	
	/**
	 * Event fired when a link goes up.
	 */
	public void removeOnLinkUp(SingleAction<LinkUpArgs> value)
	{
		_onLinkUp = (SingleAction) Delegate.remove(_onLinkUp, value);
	}
	
	/**
	 * Event fired when something goes wrong.
	 */
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction) Delegate.remove(_onUnhandledException, value);
	}
	
	/// \cond private
	private boolean removeTimeoutTimer(String peerId)
	{
		synchronized(_timeoutTimersLock)
		{
			// Returns the result of HashMapExtensions.remove; callers in this class ignore it.
			return HashMapExtensions.remove(_timeoutTimers, peerId);
		}
	}
	/// \endcond
	
	/**
	 * Sends RTCP packets to a link.
	 */
	public int sendRTCP(Stream stream, RTCPPacket packet, String peerId) throws Exception
	{
		return sendRTCP(stream, new RTCPPacket[]{packet}, peerId);
	}
	
	/**
	 * Sends RTCP packets.
	 */
	public IntegerMap sendRTCP(Stream stream, RTCPPacket packet) throws Exception
	{
		return sendRTCP(stream, new RTCPPacket[]{packet});
	}
	
	/**
	 * Sends RTCP packets to a link.
	 */
	public int sendRTCP(Stream stream, RTCPPacket[] packets, String peerId) throws Exception
	{
		Link link = getLink(peerId);
	
		if (link != null)
		{
			// Returns -1 when no link exists for the peer; otherwise it returns the link's own
			// result.
			return link.sendRTCP(stream, packets);
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Sends RTCP packets.
	 */
	public IntegerMap sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception
	{	
		// Sends to a snapshot of the links and maps each peer id to that link's sendRTCP result.
		// With no links, the map is empty.
		Link[] links = getLinks();
		IntegerMap dict = new IntegerMap();
		
		for (Link l : links)
		{
			HashMapExtensions.getItem(dict).put(l.getPeerId(), l.sendRTCP(stream, packets));
		}
	
		return dict;
	}
	
	/**
	 * Sends RTP packets.
	 */
	public IntegerMap sendRTP(Stream stream, StreamFormat format, RTPPacket packet) throws Exception
	{
		Link[] links = getLinks();
		IntegerMap dict = new IntegerMap();
		
		for (Link l : links)
		{
			// Same snapshot-and-map approach as sendRTCP, keyed by peer id.
			HashMapExtensions.getItem(dict).put(l.getPeerId(), l.sendRTP(stream, format, packet));
		}
	
		return dict;
	}
	
	/**
	 * Sends RTP packets to a link.
	 */
	public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet, String peerId) throws Exception
	{
		Link link = getLink(peerId);
	
		if (link != null)
		{
			return link.sendRTP(stream, format, packet);
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * The maximum number of links allowed.
	 */
	public void setMaxLinks(int value)
	{
		_maxLinks = value;
	}
	
	/**
	 * Randomize the order of the servers on each connection attempt.
	 */
	public void setRandomizeServers(boolean value)
	{
		_randomizeServers = value;
	}
	
	/**
	 * Signals offers/answers and candidates with other peers.
	 */
	public void setSignalProvider(SignalProvider value)
	{
		// Detaches from the old provider before the swap, so the old provider no longer delivers
		// to this conference, and then subscribes the new one. Passing null clears the provider.
		detachSignalEvents();
		__signalProvider = value;
		attachSignalEvents();
	}
	
	/**
	 * Time limit for allocating a link, in milliseconds. Should be set to the
	 * length of time you're willing to wait for peers to respond to offers.
	 */
	public void setTimeout(int value)
	{
		_timeout = value;
	}
	
	/// \cond private
	private void timerTimeoutCallback(Object state) throws Exception
	{
		Link link = (Link)state;
		String message = "Link timed out before a connection could be made.";
	
		// The message names the first stage that failed; an unreached peer is reported ahead of an
		// unreached server.
		if (!link.getReachedPeer())
		{
			Log.warn("The peer could not be reached through signalling. Check your signalling server and client-side events.");
			message = fm.StringExtensions.format("{0} The peer could not be reached. Check your signalling server and client-side events.", message);
		}
		else if (!link.getReachedServer())
		{
			Log.warn("The server could not be reached during link establishment. Check your server IP address/port settings.");
			message = fm.StringExtensions.format("{0} The server could not be reached. Check your server IP address/port settings.", message);
		}
	
		// timedOut is true, so dropLink drops the link without relying on stop() of the timer that
		// has already fired.
		dropLink(link.getPeerId(), new Exception(message), null, true, false, false);
	}
	/// \endcond
	
	/**
	 * Destroys the link to the specified peer, if it exists.
	 */
	public boolean unlink(String peerId) throws Exception
	{
		return unlink(peerId, null);
	}
	
	/**
	 * Destroys the link to the specified peer, if it exists.
	 */
	public boolean unlink(String peerId, String reason)  throws Exception
	{
		String message = "Unlink invoked.";
	
		// Example: reason "shutdown" gives the message "Unlink invoked. (shutdown)". A null or
		// empty reason leaves just "Unlink invoked.".
		if (!fm.StringExtensions.isNullOrEmpty(reason))
		{
			message = fm.StringExtensions.concat(message, " (", reason, ")");
		}
	
		// Returns false when the peer has neither a timer nor a registered link.
		return dropLink(peerId, new Exception(message), reason, false, false, false);
	}
	
	/**
	 * Destroys all links.
	 */
	public void unlinkAll() throws Exception
	{
		unlinkAll(null);
	}
	
	/**
	 * Destroys all links.
	 */
	public void unlinkAll(String reason) throws Exception
	{
		ArrayList<String> keys = new ArrayList<String>();
		
		// The keys are copied under the lock first, because each unlink removes entries from
		// _links.
		synchronized(_linksLock)
		{
			for (String key : HashMapExtensions.getKeys(_links))
			{
				keys.add(key);
			}
		}
		
		for (String k : keys)
		{
			unlink(k, reason);
		}
	}
}
