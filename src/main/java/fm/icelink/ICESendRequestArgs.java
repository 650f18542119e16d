/*
 * Carries one outgoing STUN request to the message broker: the destination address, the attempt
 * counters, optional callbacks and, through Dynamic, values the sender attaches for its own
 * callbacks. The constructor requires a request and an address.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICESendRequestArgs extends Dynamic
{
	private TransportAddress _address;
	
	public TransportAddress getAddress()
	{
		return _address;
	}
	
	/**
	 * A number chosen by the sender; ICERelayedCandidate passes its retry count here and reads it
	 * back from the failure args.
	 */
	private int _attempt;
	
	public int getAttempt()
	{
		return _attempt;
	}
	
	private int _maxAttempts;
	
	public int getMaxAttempts()
	{
		return _maxAttempts;
	}
	
	private SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
	
	public SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend()
	{
		return _onBeforeSend;
	}
	
	private SingleAction<ICESendRequestCompleteArgs> _onComplete;
	
	public SingleAction<ICESendRequestCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	
	private SingleAction<ICESendRequestFailureArgs> _onFailure;
	
	public SingleAction<ICESendRequestFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	
	private SingleAction<ICESendRequestSuccessArgs> _onSuccess;
	
	public SingleAction<ICESendRequestSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	
	private STUNMessage _request;
	
	public STUNMessage getRequest()
	{
		return _request;
	}
	
	private TransportAddress _turnRelay;
	
	public TransportAddress getTurnRelay()
	{
		return _turnRelay;
	}
	
	public ICESendRequestArgs(STUNMessage request, TransportAddress address) throws Exception
	{
		if (request == null)
		{
			throw new Exception("request cannot be null.");
		}
		
		if (address == null)
		{
			throw new Exception("address cannot be null.");
		}
		
		setRequest(request);
		setAddress(address);
		// maxAttempts starts at 0 unless the sender raises it; ICERelayedCandidate sets 7.
		setMaxAttempts(0);
	}
	
	/**
	 * The setters do not repeat the constructor's null checks.
	 */
	public void setAddress(TransportAddress value)
	{
		_address = value;
	}
	
	public void setAttempt(int value)
	{
		_attempt = value;
	}
	
	public void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}
	
	public void setOnBeforeSend(SingleAction<ICESendRequestBeforeSendArgs> value)
	{
		_onBeforeSend = value;
	}
	
	public void setOnComplete(SingleAction<ICESendRequestCompleteArgs> value)
	{
		_onComplete = value;
	}
	
	public void setOnFailure(SingleAction<ICESendRequestFailureArgs> value)
	{
		_onFailure = value;
	}
	
	public void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value)
	{
		_onSuccess = value;
	}
	
	public void setRequest(STUNMessage value)
	{
		_request = value;
	}
	
	public void setTurnRelay(TransportAddress value)
	{
		_turnRelay = value;
	}
}
