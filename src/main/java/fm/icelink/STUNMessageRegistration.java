package fm.icelink;

/**
 * A registered message method and the delegate that creates its messages.
 */
class STUNMessageRegistration {

    /**
     * The method code only; the class bits of the message type are not part of it.
     */
    private byte _method;
    private STUNMessageCreationDelegate _creationDelegate;

    public STUNMessageRegistration(byte method, STUNMessageCreationDelegate creationDelegate) {
        _method = method;
        _creationDelegate = creationDelegate;
    }

    public byte getMethod() {
        return _method;
    }

    public STUNMessageCreationDelegate getCreationDelegate() {
        return _creationDelegate;
    }
}
