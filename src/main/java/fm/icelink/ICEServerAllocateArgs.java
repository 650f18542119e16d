/*
 * Holds what is needed to request a TURN allocation: the server address, the host candidate it is
 * for, the credentials and optional complete, failure and success callbacks. Through Dynamic it
 * can carry extra values. The constructor rejects a null for any of its five arguments.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerAllocateArgs extends Dynamic
{
	private ICEHostCandidate _hostCandidate;
	
	public ICEHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}
	
	private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;
	
	public SingleAction<ICEServerAllocateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	
	private SingleAction<ICEServerAllocateFailureArgs> _onFailure;
	
	public SingleAction<ICEServerAllocateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	
	private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;
	
	public SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	
	private String _password;
	
	public String getPassword()
	{
		return _password;
	}
	
	private String _realm;
	
	public String getRealm()
	{
		return _realm;
	}
	
	private TransportAddress _serverAddress;
	
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	
	/**
	 * The constructor never sets this field, so it stays 0 unless setServerAddressIndex is called.
	 */
	private int _serverAddressIndex;
	
	public int getServerAddressIndex()
	{
		return _serverAddressIndex;
	}
	
	private String _username;
	
	public String getUsername()
	{
		return _username;
	}
	
	/**
	 * The checks run before any field is assigned, so a rejected call leaves no partly filled
	 * instance behind.
	 */
	public ICEServerAllocateArgs(TransportAddress serverAddress, ICEHostCandidate hostCandidate, String username, String realm, String password) throws Exception
	{
		if (serverAddress == null)
		{
			throw new Exception("serverAddress cannot be null.");
		}
		
		if (hostCandidate == null)
		{
			throw new Exception("hostCandidate cannot be null.");
		}
		
		if (username == null)
		{
			throw new Exception("username cannot be null.");
		}
		
		if (realm == null)
		{
			throw new Exception("realm cannot be null.");
		}
		
		if (password == null)
		{
			throw new Exception("password cannot be null.");
		}
		
		setServerAddress(serverAddress);
		setHostCandidate(hostCandidate);
		setUsername(username);
		setRealm(realm);
		setPassword(password);
	}
	
	public void setHostCandidate(ICEHostCandidate value)
	{
		_hostCandidate = value;
	}
	
	public void setOnComplete(SingleAction<ICEServerAllocateCompleteArgs> value)
	{
		_onComplete = value;
	}
	
	public void setOnFailure(SingleAction<ICEServerAllocateFailureArgs> value)
	{
		_onFailure = value;
	}
	
	public void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value)
	{
		_onSuccess = value;
	}
	
	/**
	 * Unlike the constructor, the public setters accept null, so a value can be cleared after
	 * construction.
	 */
	public void setPassword(String value)
	{
		_password = value;
	}
	
	public void setRealm(String value)
	{
		_realm = value;
	}
	
	public void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}
	
	/**
	 * The only way to give the index a value other than 0.
	 */
	public void setServerAddressIndex(int value)
	{
		_serverAddressIndex = value;
	}
	
	public void setUsername(String value)
	{
		_username = value;
	}
}
