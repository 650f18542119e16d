/*
 * Bundles a completion callback, which receives the Link, with a port and an index, so the
 * callback of a server-address lookup has what it needs to carry on. Each is a plain property with
 * no checks.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * What a server-address lookup of Link.initializeInternal carries to its callback.
 */
class LinkInitializeState
{
	private SingleAction<Link> _complete;
	private int _port;
	private int _index;
	public SingleAction<Link> getComplete() { return _complete; }
	public void setComplete(SingleAction<Link> value) { _complete = value; }
	public int getPort() { return _port; }
	public void setPort(int value) { _port = value; }
	public int getIndex() { return _index; }
	public void setIndex(int value) { _index = value; }
}
