/*
 * Holds one client's TURN relay allocation: a relay socket (a real UdpSocket or a
 * VirtualUdpSocket, at least one of which the constructor requires), the list of peer permissions
 * and an expiry timer. The constructor stores the credentials and callbacks, then calls
 * setTimeToExpiry, which clamps the lifetime, copies it to every permission and starts a timer
 * that reports the client address through onExpires. startListening begins a receive loop that
 * wraps each datagram from a peer in TURNDataReceivedArgs and hands it to onReceive. sendData
 * relays outgoing data through whichever socket is set, and wherever both sockets are set the real
 * socket is used.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;

/**
* Represents an allocation for a client.
*/
class TURNAllocation {

	/** 
	* The default expiry, in seconds. 
	*/
	public static int _defaultExpiry = 600; // 10 minutes

	/** 
	* The maximum expiry, in seconds.
	*/
	public static int _maximumExpiry = 3600; // 60 minutes
	
	/**
	 * Address reported to onExpires when the expiry timer fires.
	 */
	private TransportAddress _clientAddress;
    
    private byte[] _reservation;

    private UdpSocket _socket;

    private VirtualUdpSocket _virtualSocket;
	
	/**
	 * Every read and write of this list happens inside a synchronized block on __permissionsLock.
	 */
	private ArrayList<TURNPermission> __permissions = new ArrayList<TURNPermission>();
	private Object __permissionsLock = new Object();

	private byte[] _transactionId;
	private String _username;
	
	private String _realm;

	private TimeoutTimer _expirationTimer;

	/**
	 * Absolute UTC expiry moment; getIsExpired and getTimeToExpiry compare it with the current
	 * time in ticks.
	 */
	private Date _expires = new Date();

	private SingleAction<TransportAddress> _onExpires;

	private SingleAction<TURNDataReceivedArgs> _onReceive;

	/**
	 * Set once under _listeningLock so that only the first startListening call starts the receive
	 * loop.
	 */
	private boolean _listening = false;

	private Object _listeningLock = new Object();

	/**
	 * Created lazily by the first listen call and reused for every later receive, so the same
	 * three handlers stay registered.
	 */
	private UdpReceiveArgs _listenArgs = null;

	private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;

	private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
	
	private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;
	
	/**
	 * Returns true only when a new permission was added; a matching unexpired permission is
	 * refreshed instead, and expired entries seen before the match are pruned.
	 */
	public boolean addPermission(String remoteIPAddress) {
		synchronized (__permissionsLock) {
			for (int i = 0; i < ArrayListExtensions.getCount(__permissions); i++) {
				TURNPermission permission = ArrayListExtensions.getItem(__permissions).get(i);
		
				// Remove expired.
				if (permission.getIsExpired()) {
					ArrayListExtensions.removeAt(__permissions, i);
					// Removal shifts later entries down one slot, so stepping back makes the next
					// pass read the element that moved into slot i.
					i--;
					continue;
				}
		
				// Extend matching permission.
				String address = permission.getAddress();
				// Null-safe comparison: a null stored address matches only a null argument.
				if (address == null ? address == remoteIPAddress : address.equals(remoteIPAddress)) {
					permission.extendTimeToExpiry();
					// The scan stops at the first match, so expired entries later in the list stay
					// until a later call reaches them.
					return false;
				}
			}
		
			// Reached only when no unexpired permission had this address.
			__permissions.add(new TURNPermission(remoteIPAddress));
		
			return true;
		}
		
	}
	
	public void close() {
		try {
			if (getSocket() != null) {
				getSocket().close();
			}
			else {
				getVirtualSocket().close();
			}
		}
		catch (Exception ex) {
			// Do nothing on cleanup error.
		}
	}

	/**
	 * Keeps issuing receives while each one completes synchronously; once listen returns false
	 * (receive pending, virtual socket, or error) the loop ends and listenReceiveComplete restarts
	 * it.
	 */
	private void doListen() throws Exception {
		while (!getIsClosed()) {
			if (!listen()) {
				break;
			}
		}
	}
	
	private void expiredCallback(Object state) {
		if (_onExpires != null) {
			_onExpires.invoke(getClientAddress());
		}
	}
	
	public void extendTimeToExpiry() throws Exception {
		// Reset the expiry.
		setTimeToExpiry(_defaultExpiry);
	}
	
	public TransportAddress getClientAddress() {
		return _clientAddress;
	}
	
	public boolean getIsClosed() {
		return
			(getSocket() != null && getSocket().getIsClosed()) ||
			(getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}

	public boolean getIsExpired() {
		// Expired only once the current time is strictly past _expires.
		return DateExtensions.getTicks(DateExtensions.getUtcNow()) > DateExtensions.getTicks(_expires);
	}
	
	public String getLocalIPAddress() {
		return 
			(getSocket() != null) ? 
				getSocket().getLocalIPAddress() :
				getVirtualSocket().getLocalIPAddress();
	}
	
	public int getLocalPort() {
		return 
			(getSocket() != null) ? 
				getSocket().getLocalPort() :
				getVirtualSocket().getLocalPort();
	}
    
    public TURNPermission[] getPermissions() {
		synchronized (__permissionsLock) {
			return __permissions.toArray(new TURNPermission[0]);
		}
	}
	
	public String getRealm() {
		return _realm;
	}
	
    public byte[] getReservation() {
        return _reservation;
    }
	
	public UdpSocket getSocket() {
		return _socket;
	}
	
	public int getTimeToExpiry() {
		// Ticks are 100 ns units.
		return (int)((DateExtensions.getTicks(_expires) - DateExtensions.getTicks(DateExtensions.getUtcNow())) / 10000000L);
	}
	
	public byte[] getTransactionId() {
		return _transactionId;
	}
	
	public String getUsername() {
		return _username;
	}

    public VirtualUdpSocket getVirtualSocket() {
        return _virtualSocket;
    }
	
	/**
	 * Expired entries are skipped but, unlike in addPermission, not removed.
	 */
	public boolean hasPermission(String remoteIPAddress) {
		synchronized (__permissionsLock) {
			for (TURNPermission permission : __permissions) {
				// Skip expired.
				if (permission.getIsExpired()) {
					continue;
				}
		
				// Match address.
				String address = permission.getAddress();
				if (address == null ? address == remoteIPAddress : address.equals(remoteIPAddress)) {
					return true;
				}
			}
		
			return false;
		}
	}
	
	private boolean listen() throws Exception {
		try {
			if (_listenArgs == null) {
				// Create args.
				_listenArgs = new UdpReceiveArgs(null);
				_listenArgs.setOnSuccess(_listenReceiveSuccessEvent);
				_listenArgs.setOnFailure(_listenReceiveFailureEvent);
				_listenArgs.setOnComplete(_listenReceiveCompleteEvent);
			}

			// Start async receive.
			UdpReceiveSuccessArgs  receiveSuccessArgs  = null;
			UdpReceiveFailureArgs  receiveFailureArgs  = null;
			UdpReceiveCompleteArgs receiveCompleteArgs = null;
			if (getSocket() != null) {
				Holder<UdpReceiveSuccessArgs> receiveSuccessArgsHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
				Holder<UdpReceiveFailureArgs> receiveFailureArgsHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
				Holder<UdpReceiveCompleteArgs> receiveCompleteArgsHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
				// When the receive finishes synchronously, the holders carry its result and
				// runsSync is true.
				boolean runsSync = getSocket().receiveAsync(_listenArgs, receiveSuccessArgsHolder, receiveFailureArgsHolder, receiveCompleteArgsHolder);
				receiveSuccessArgs  = receiveSuccessArgsHolder.getValue();
				receiveFailureArgs  = receiveFailureArgsHolder.getValue();
				receiveCompleteArgs = receiveCompleteArgsHolder.getValue();

				// Handle sync execution.
				if (runsSync) {
					if (receiveSuccessArgs != null) {
						_listenReceiveSuccessEvent.invoke(receiveSuccessArgs);
					}
					else {
						_listenReceiveFailureEvent.invoke(receiveFailureArgs);
					}
				
					return true;
				}
			}
			else {
				// The virtual socket reports only through the handlers in _listenArgs, so this
				// path falls through to false.
				getVirtualSocket().receiveAsync(_listenArgs);
			}
	
			// A pending asynchronous receive ends the loop here; its complete handler calls
			// doListen again.
			return false;
		}
		catch (Exception ex) {
			if (Log.getIsDebugEnabled()) {
				Log.debug(StringExtensions.format("Could not receive on allocation socket. {0}", ex.getMessage()));
			}
		
			// On a receive error the relay socket is closed and false stops the loop.
			if (getSocket() != null) {
				getSocket().close();
			}
			else {
				getVirtualSocket().close();
			}
		
			return false;
		}
	}
	
	/**
	 * Restarts the loop after an asynchronous receive unless the allocation has expired, so no
	 * receives are issued after expiry.
	 */
	private void listenReceiveComplete(UdpReceiveCompleteArgs e) throws Exception {
		// If the allocation is still active...
		if (!getIsExpired()) {
			// Continue to listen.
			doListen();
		}
	}
	
	private void listenReceiveFailure(UdpReceiveFailureArgs e) {
		// Do nothing on error.
	}
	
	/**
	 * Exceptions from building the args or from onReceive are swallowed, so a failing handler does
	 * not stop the receive loop.
	 */
	private void listenReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception {
		try {
			// Create remote address.
			TransportAddress remoteAddress = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
	
			// Invoke event.
			_onReceive.invoke(new TURNDataReceivedArgs(this, remoteAddress, e.getBuffer()));
		}
		catch (Exception ex) {
			// Do nothing on error.
		}
	}
	
	/**
	 * Reports the outcome twice: true with a null holder on success, false with the caught
	 * exception in the holder on failure.
	 */
	public boolean sendData(byte[] data, TransportAddress remoteAddress, Holder<Exception> exception) throws Exception {
		try {
			if (getSocket() != null) {
				getSocket().send(data, remoteAddress.getIPAddress(), remoteAddress.getPort());
			}
			else {
				getVirtualSocket().send(data, remoteAddress.getIPAddress(), remoteAddress.getPort());
			}
			exception.setValue(null);
			return true;
		}
		catch (Exception ex) {
			exception.setValue(ex);
			return false;
	 	}
	}

	private void setClientAddress(TransportAddress value) {
		_clientAddress = value;
	}
	
	private void setRealm(String value) {
		_realm = value;
	}

    private void setReservation(byte[] value) {
        _reservation = value;
    }
	
	private void setSocket(UdpSocket value) {
		_socket = value;
	}
	
	public void setTimeToExpiry(int timeToExpiry) throws Exception {
		// If a timer exists and stop() returns false, the whole update is skipped and the current
		// expiry stays.
		if (_expirationTimer == null || _expirationTimer.stop()) {
			// Enforce range.
			timeToExpiry = MathAssistant.max(_defaultExpiry, MathAssistant.min(timeToExpiry, _maximumExpiry));
		
			// Reset the expiry.
			_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), timeToExpiry);
		
			// Update permissions.
			synchronized (__permissionsLock) {
				for (TURNPermission permission : __permissions) {
					// Each permission gets the same clamped lifetime as the allocation.
					permission.setTimeToExpiry(timeToExpiry);
				}
			}
		
			// Create expiry timer.
			_expirationTimer = new TimeoutTimer(new SingleAction<Object>() {
	            public void invoke(Object state) {
	            	try {
	                	expiredCallback(state);
					}
					catch (Exception ex) {
						// Ignore error expiring allocation.
					}
		        }
	        }, null);
			// Seconds to milliseconds, e.g. 600 becomes 600000.
			_expirationTimer.start(timeToExpiry * 1000);
		}
	}
	
	private void setTransactionId(byte[] value) {
		_transactionId = value;
	}
	
	private void setUsername(String value) {
		_username = value;
	}

    private void setVirtualSocket(VirtualUdpSocket value) {
        _virtualSocket = value;
    }
	
	public void startListening() throws Exception {
		// The flag is checked and set under the lock, but doListen runs outside it so a concurrent
		// caller only waits for the flag update.
		synchronized (_listeningLock) {
			if (_listening) {
				return;
			}
		
			_listening = true;
		}
		
		doListen();
	}

	public TURNAllocation(
        byte[] transactionId, 
        byte[] reservation, 
        UdpSocket socket, 
        VirtualUdpSocket virtualSocket, 
        TransportAddress clientAddress, 
        String username, 
        String realm, 
        int timeToExpiry, 
        SingleAction<TURNDataReceivedArgs> onReceive, 
        SingleAction<TransportAddress> onExpires) throws Exception {
		// reservation and onExpires are not checked and may be null; expiredCallback guards the
		// null onExpires.
		if (transactionId == null) {
			throw new Exception("transactionId cannot be null");
		}
		if (socket == null && virtualSocket == null) {
			throw new Exception("socket cannot be null");
		}
		if (clientAddress == null) {
			throw new Exception("clientAddress cannot be null");
		}
		if (username == null) {
			throw new Exception("username cannot be null");
		}
		if (realm == null) {
			throw new Exception("realm cannot be null");
		}
		if (onReceive == null) {
			throw new Exception("onReceive cannot be null");
		}
		
		setTransactionId(transactionId);
        setReservation(reservation);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setClientAddress(clientAddress);
		setUsername(username);
		setRealm(realm);
		_onReceive = onReceive;
		_onExpires = onExpires;

		// Each handler wrapper swallows exceptions so a failure in one callback does not propagate
		// into the socket's receive machinery.
		_listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() {
			public void invoke(UdpReceiveSuccessArgs e) {
				try {
					listenReceiveSuccess(e);
				}
				catch (Exception ex) {
					// Do nothing on error.
				}
			}
		};
		_listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() {
			public void invoke(UdpReceiveFailureArgs e) {
				try {
					listenReceiveFailure(e);
				}
				catch (Exception ex) {
					// Do nothing on error.
				}
			}
		};
		_listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() {
			public void invoke(UdpReceiveCompleteArgs e) {
				try {
					listenReceiveComplete(e);
				}
				catch (Exception ex) {
					// Do nothing on error.
				}
			}
		};
		
		// Runs last so the expiry timer starts only after every field it and onExpires depend on
		// is set.
		setTimeToExpiry(timeToExpiry);
	}
	

}
