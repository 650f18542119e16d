/*
 * Carries one datagram received on an allocation's relay socket to the onReceive callback:
 * listenReceiveSuccess builds it from the allocation, the sender's address and the received
 * buffer.
 */
package fm.icelink;

class TURNDataReceivedArgs {
	
	private TURNAllocation _allocation;

	private byte[] _data;

	private TransportAddress _remoteAddress;
	
	public TURNAllocation getAllocation() {
		return _allocation;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public TransportAddress getRemoteAddress() {
		return _remoteAddress;
	}

	private void setAllocation(TURNAllocation value) {
		_allocation = value;
	}
	
	private void setData(byte[] value) {
		_data = value;
	}
	
	private void setRemoteAddress(TransportAddress value) {
		_remoteAddress = value;
	}
	
	/**
	 * Rejects null for each of the three values, so getters never return null.
	 */
	public TURNDataReceivedArgs(TURNAllocation allocation, TransportAddress remoteAddress, byte[] data) throws Exception {
		if (allocation == null) {
			throw new Exception("allocation cannot be null.");
		}
		if (remoteAddress == null) {
			throw new Exception("remoteAddress cannot be null.");
		}
		if (data == null) {
			throw new Exception("data cannot be null.");
		}

		setAllocation(allocation);
		setRemoteAddress(remoteAddress);
		setData(data);
	}
}
