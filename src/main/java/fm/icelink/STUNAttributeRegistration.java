package fm.icelink;

/**
 * A registered attribute type code and the delegate that creates its attributes.
 */
class STUNAttributeRegistration {

    private byte[] _typeBytes;
    private STUNAttributeCreationDelegate _creationDelegate;

    /**
     * Both arguments are stored as given; the type bytes array is not copied, so later changes to
     * it show here.
     */
    public STUNAttributeRegistration(byte[] typeBytes, STUNAttributeCreationDelegate creationDelegate) {
        _typeBytes = typeBytes;
        _creationDelegate = creationDelegate;
    }

    public byte[] getTypeBytes() {
        return _typeBytes;
    }

    public STUNAttributeCreationDelegate getCreationDelegate() {
        return _creationDelegate;
    }
}
