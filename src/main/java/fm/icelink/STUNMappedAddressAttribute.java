package fm.icelink;

/**
 * MAPPED-ADDRESS: the reflexive address, unmasked.
 */
class STUNMappedAddressAttribute extends STUNAddressAttribute {
    public STUNMappedAddressAttribute(byte[] valueBytes) {
        // With no transaction ID and false, the address is read as is, without the XOR mask.
        super(valueBytes, null, false);
    }
}
