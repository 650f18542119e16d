/*
 * Reports a successful request to its sender: the response, the original request, the address
 * details and how many packets were discarded. Through Dynamic it can also carry values attached
 * by the sender.
 */
package fm.icelink;

import fm.Dynamic;

class ICESendRequestSuccessArgs extends Dynamic
{
	private TransportAddress _address;
	
	public TransportAddress getAddress()
	{
		return _address;
	}
	
	private int _attempt;
	
	public int getAttempt()
	{
		return _attempt;
	}
	
	/**
	 * ICERelayedCandidate logs a warning whenever this is above zero.
	 */
	private int _discardedPacketCount;
	
	public int getDiscardedPacketCount()
	{
		return _discardedPacketCount;
	}
	
	private int _maxAttempts;
	
	public int getMaxAttempts()
	{
		return _maxAttempts;
	}
	
	private ICEMessageBroker _messageBroker;
	
	public ICEMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}
	
	private TransportAddress _remoteAddress;
	
	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}
	
	private STUNMessage _request;
	
	public STUNMessage getRequest()
	{
		return _request;
	}
	
	/**
	 * refreshSuccess reads the lifetime attribute from this response.
	 */
	private STUNMessage _response;
	
	public STUNMessage getResponse()
	{
		return _response;
	}
	
	private TransportAddress _turnRelay;
	
	public TransportAddress getTurnRelay()
	{
		return _turnRelay;
	}
	
	public ICESendRequestSuccessArgs()
	{
	}
	
	/**
	 * The setters are package-private, so only code in fm.icelink fills these args; consumers only
	 * read them.
	 */
	void setAddress(TransportAddress value)
	{
		_address = value;
	}
	
	void setAttempt(int value)
	{
		_attempt = value;
	}
	
	void setDiscardedPacketCount(int value)
	{
		_discardedPacketCount = value;
	}
	
	void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}
	
	void setMessageBroker(ICEMessageBroker value)
	{
		_messageBroker = value;
	}
	
	void setRemoteAddress(TransportAddress value)
	{
		_remoteAddress = value;
	}
	
	void setRequest(STUNMessage value)
	{
		_request = value;
	}
	
	void setResponse(STUNMessage value)
	{
		_response = value;
	}
	
	void setTurnRelay(TransportAddress value)
	{
		_turnRelay = value;
	}
}
