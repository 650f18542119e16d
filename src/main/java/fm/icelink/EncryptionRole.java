package fm.icelink;

/**
 * The DTLS role a stream asks for (RFC 4145 setup); Default leaves it to the ICE role.
 */
public enum EncryptionRole
{
	/**
	 * Active opens the DTLS connection, and Passive waits for the peer to open it.
	 */
	Default, Active, Passive
}
