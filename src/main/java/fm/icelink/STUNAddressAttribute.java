/*
 * Converts between an address attribute's value bytes and a textual IP address with a port. The
 * byte constructor reads the family, port and address, unmasks them when xor is set, and stores
 * the address as text. getValueBytes parses that text, masks the bytes when xor is set, and lays
 * out a zero byte, the family, the port and the address. The xor forms need the same transaction
 * ID at both ends.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base for the address attributes (RFC 5389 sections 15.1 and 15.2): a family byte, the port
 * and an IPv4 or IPv6 address; the XOR forms mask the port and address with the magic cookie
 * and, for IPv6, the transaction ID.
 */
abstract class STUNAddressAttribute extends STUNAttribute {

    private String _ipAddress;
    private int _port;
    private byte[] _transactionId;
    private boolean _xor;

    protected STUNAddressAttribute(String ipAddress, int port, byte[] transactionId, boolean xor) {
        setIPAddress(ipAddress);
        _port = port;
        _transactionId = transactionId;
        _xor = xor;
    }

    protected STUNAddressAttribute(byte[] valueBytes, byte[] transactionId, boolean xor) {
        this(null, 0, transactionId, xor);
        byte[] portBytes = BitAssistant.subArray(valueBytes, 2, 2);
        // Family 0x02 means a 16-byte IPv6 address; any other value is read as a 4-byte IPv4
        // address starting at offset 4.
        byte[] addressBytes = BitAssistant.subArray(valueBytes, 4, valueBytes[1] == 0x02 ? 16 : 4);
        if (xor) {
            // Masking works in place on portBytes and addressBytes, since its results are not
            // assigned, and it must happen before they are converted.
            STUNAttribute.xorPort(portBytes, transactionId);
            STUNAttribute.xorIPAddress(addressBytes, transactionId);
        }
        _port = BitAssistant.toIntegerFromShortNetwork(portBytes, 0);
        try {
            setIPAddress(InetAddress.getByAddress(addressBytes).getHostAddress());
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public void setIPAddress(String value) {
        _ipAddress = value;
    }

    public int getPort() {
        return _port;
    }

    @Override
    byte[] getValueBytes() {
        byte[] addressBytes;
        try {
            // getByName takes the stored text; a host name would be resolved, and any failure
            // falls back to the blank IPv4 bytes.
            addressBytes = InetAddress.getByName(getIPAddress()).getAddress();
        } catch (Exception ex) {
            // Cloned because the xor step below writes into addressBytes.
            addressBytes = STUNAttribute.getBlankIPv4AddressBytes().clone();
        }
        byte[] portBytes = BitAssistant.getShortBytesFromIntegerNetwork(getPort());
        if (_xor) {
            STUNAttribute.xorPort(portBytes, _transactionId);
            STUNAttribute.xorIPAddress(addressBytes, _transactionId);
        }
        ByteCollection bytes = new ByteCollection();
        bytes.add((byte)0);
        // The family follows the address length: 16 bytes gives 0x02 and 4 bytes gives 0x01. An
        // IPv4 address yields 8 bytes in all: 00, 01, two port bytes and four address bytes.
        bytes.add((byte)(addressBytes.length == 16 ? 0x02 : 0x01));
        bytes.addRange(portBytes);
        bytes.addRange(addressBytes);
        return bytes.toArray();
    }
}
