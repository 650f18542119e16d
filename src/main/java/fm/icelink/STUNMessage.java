/*
 * Builds and parses STUN messages: a 20-byte header holding the type, the attribute length, a
 * fixed magic cookie and a 12-byte transaction ID, followed by attributes. A static registry maps
 * each message class name to a method byte and a factory delegate. The static block fills the
 * registry, and one lock guards every access to it. parseBytes checks the header, then calls
 * createMessage to pick a concrete subclass by method and message type. It then parses each
 * attribute against a header copy whose length field is rewritten so that integrity checks can
 * verify it. getBytes goes the other way: it finds the method through getMethod, writes the other
 * attributes first, and then adds message integrity and then fingerprint.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance holds a message type, a transaction ID and an attribute list. setAttribute keeps
 * that list to at most one attribute per concrete attribute class. The method byte is not stored
 * on the instance; it comes from the registry through the class chain.
 */
abstract class STUNMessage {

    /**
     * List order is the order getBytes writes attributes in, except that message integrity and
     * fingerprint are always moved to the end.
     */
    private ArrayList<STUNAttribute> _attributeList;
    /**
     * getBytes writes these four bytes at offsets 4 to 7. parseBytes requires the same bytes at
     * the same offsets, or it returns null.
     */
    private static byte[] _magicCookie;
    private STUNMessageType _messageType;
    /**
     * Keyed by Class.getName(), so registering the same class again replaces its entry.
     * createMessage looks entries up by method byte by scanning every entry.
     */
    private static HashMap<String, STUNMessageRegistration> _registeredMessages = new HashMap<String, STUNMessageRegistration>();
    /**
     * Every read or write of _registeredMessages synchronizes on this object, including the
     * factory call made inside createMessage.
     */
    private static Object _registeredMessagesLock = new Object();
    private byte[] _transactionId;

    // static
    static {
        // Set before the registrations below so the cookie is ready once class initialization
        // finishes.
        setMagicCookie(new byte[] { 0x21, 0x12, (byte)0xA4, 0x42 });
        // Each factory wraps its creator in try/catch. A constructor exception therefore becomes a
        // null message, which createMessage passes on and parseBytes treats as an unparseable
        // input. The registrations cover seven methods, from 0x01 to 0x09.
        registerMessage(STUNBindingMessage.class, (byte)0x01, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNBindingMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNAllocateMessage.class, (byte)0x03, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNAllocateMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNRefreshMessage.class, (byte)0x04, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNRefreshMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNSendMessage.class, (byte)0x06, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNSendMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNDataMessage.class, (byte)0x07, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNDataMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNCreatePermissionMessage.class, (byte)0x08, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNCreatePermissionMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
        registerMessage(STUNChannelBindMessage.class, (byte)0x09, new STUNMessageCreationDelegate() {
            public STUNMessage invoke(STUNMessageCreationArgs e) {
                try {
                    return createSTUNChannelBindMessage(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        });
    }

    /**
     * Initializes a new instance of the STUNMessage class.
     *
     * @param messageType The type of the message.
     * @param transactionId The message's transaction ID. Must be exactly 12 bytes.
     */
    protected STUNMessage(STUNMessageType messageType, byte[] transactionId) throws Exception {
        // Precondition: the header has exactly 12 bytes for the ID, and getBytes copies this array
        // as it is.
        if (ArrayExtensions.getLength(transactionId) != 12){
            throw new Exception("transactionId must be exactly 12 bytes.");
        }

        setMessageType(messageType);
        setTransactionId(transactionId);
        // Every message starts with its own empty attribute list, so the setters never share state
        // between instances.
        setAttributeList(new ArrayList<STUNAttribute>());
    }

    /**
     * Creates a message of the registered type with the provided method, message type and transaction ID.
     *
     * @param method The message method.
     * @param messageType The message type.
     * @param transactionId The transaction ID.
     * @return The new message, or null if no message type is registered for the method.
     */
    public static STUNMessage createMessage(byte method, STUNMessageType messageType, byte[] transactionId) {
        // The creation delegate is invoked while the lock is held, so a factory must not call back
        // into register or unregister on another thread and wait.
        synchronized (_registeredMessagesLock) {
            // Linear scan over all registrations. The first entry whose method byte matches wins.
            // If none match, the result is null.
            for (String key : HashMapExtensions.getKeys(_registeredMessages)) {
                STUNMessageRegistration registration = HashMapExtensions.getItem(_registeredMessages).get(key);
                if (registration.getMethod() == method) {
                    // For example, parseBytes on a binding success response yields method 0x01 and
                    // SuccessResponse. That reaches createSTUNBindingMessage, which builds
                    // STUNBindingResponse(id, true).
                    return registration.getCreationDelegate().invoke(new STUNMessageCreationArgs(messageType, transactionId));
                }
            }
            return null;
        }
    }

    public static STUNMessage createSiblingMessage(Class type, STUNMessageType messageType, byte[] transactionId) {
        // Looks up the method starting from type's superclass; getMethod keeps climbing from
        // there. If nothing in the chain is registered, the method is 0 and the result is null
        // unless something registered method 0.
        return createMessage(getMethod(type.getSuperclass()), messageType, transactionId);
    }

    private static STUNMessage createSTUNAllocateMessage(STUNMessageCreationArgs e) throws Exception {
        STUNMessageType messageType = e.getMessageType();
        // SuccessResponse maps to a success response and ErrorResponse to an error response. Any
        // other type, including Indication, maps to a request. The request is built without the
        // transaction ID, and parseBytes assigns the parsed ID afterwards.
        if (messageType == STUNMessageType.SuccessResponse) {
            return new STUNAllocateResponse(e.getTransactionId(), true);
        }
        else if (messageType == STUNMessageType.ErrorResponse)
        {
            return new STUNAllocateResponse(e.getTransactionId(), false);
        }
        else
        {
            return new STUNAllocateRequest();
        }
    }

    private static STUNMessage createSTUNBindingMessage(STUNMessageCreationArgs e) throws Exception {
        STUNMessageType messageType = e.getMessageType();
        // Binding is the only method here with a distinct indication class; the other
        // request/response factories fold Indication into the request branch.
        if (messageType == STUNMessageType.Indication) {
            return new STUNBindingIndication();
        }
        else if (messageType == STUNMessageType.SuccessResponse) {
            return new STUNBindingResponse(e.getTransactionId(), true);
        }
        else if (messageType == STUNMessageType.ErrorResponse) {
            return new STUNBindingResponse(e.getTransactionId(), false);
        }
        else {
            return new STUNBindingRequest();
        }
    }

    private static STUNMessage createSTUNChannelBindMessage(STUNMessageCreationArgs e) throws Exception {
        STUNMessageType messageType = e.getMessageType();
        if (messageType == STUNMessageType.SuccessResponse) {
            return new STUNChannelBindResponse(e.getTransactionId(), true);
        }
        else if (messageType == STUNMessageType.ErrorResponse)
        {
            return new STUNChannelBindResponse(e.getTransactionId(), false);
        }
        else
        {
            return new STUNChannelBindRequest();
        }
    }

    private static STUNMessage createSTUNCreatePermissionMessage(STUNMessageCreationArgs e) throws Exception {
        STUNMessageType messageType = e.getMessageType();
        if (messageType == STUNMessageType.SuccessResponse) {
            return new STUNCreatePermissionResponse(e.getTransactionId(), true);
        }
        else if (messageType == STUNMessageType.ErrorResponse)
        {
            return new STUNCreatePermissionResponse(e.getTransactionId(), false);
        }
        else
        {
            return new STUNCreatePermissionRequest();
        }
    }

    /**
     * A data indication is returned whatever message type was asked for.
     */
    private static STUNMessage createSTUNDataMessage(STUNMessageCreationArgs e) throws Exception {
        return new STUNDataIndication();
    }

    private static STUNMessage createSTUNRefreshMessage(STUNMessageCreationArgs e) throws Exception {
        STUNMessageType messageType = e.getMessageType();
        if (messageType == STUNMessageType.SuccessResponse) {
            return new STUNRefreshResponse(e.getTransactionId(), true);
        }
        else if (messageType == STUNMessageType.ErrorResponse)
        {
            return new STUNRefreshResponse(e.getTransactionId(), false);
        }
        else
        {
            return new STUNRefreshRequest();
        }
    }

    private static STUNMessage createSTUNSendMessage(STUNMessageCreationArgs e) throws Exception {
        // Every message type maps to the send indication, the same way the data factory above
        // ignores the type.
        return new STUNSendIndication();
    }

    static byte[] generateTransactionId() {
        // Takes the first 12 bytes of a fresh GUID's byte form, which meets the 12-byte rule
        // enforced by the constructor.
        return BitAssistant.subArray(Guid.newGuid().toByteArray(), 0, 12);
    }

    /**
     * This getter and the typed getters below return null when the message carries no attribute of
     * exactly that class.
     */
    public STUNAlternateServerAttribute getAlternateServer() {
        return (STUNAlternateServerAttribute)getAttribute(STUNAlternateServerAttribute.class);
    }

    /**
     * Compares classes exactly, so an instance of a subclass of attributeType is not returned.
     * Because setAttribute keeps one attribute per class, the first match is the only match.
     */
    STUNAttribute getAttribute(Class attributeType) {
        for (STUNAttribute attribute : getAttributeList()) {
            if (attribute.getClass() == attributeType) {
                return attribute;
            }
        }
        return null;
    }

    private ArrayList<STUNAttribute> getAttributeList() {
        return _attributeList;
    }

    /**
     * Gets the attributes associated with this message.
     *
     * @return The attributes.
     */
    public STUNAttribute[] getAttributes() {
        // Returns a new array, so adding to or removing from it leaves the message unchanged. The
        // attribute objects themselves are shared.
        return getAttributeList().toArray(new STUNAttribute[0]);
    }

    /**
     * Gets a byte array representation of this message.
     *
     * @return The byte array representation of this message.
     * @throws Exception If the message method is not registered.
     */
    public byte[] getBytes() throws Exception {
        ByteCollection bytes = new ByteCollection();

        // Get message method.
        byte method = getMethod(getClass().getSuperclass());
        // A result of 0 means neither the superclass nor any class above it is registered.
        if (method == 0) {
            throw new Exception("Message method unknown. See STUNMessage.RegisterMessage to register the message method.");
        }

        // Get message header and attributes.
        byte[] typeBytes = getTypeBytes(method, getMessageType());
        STUNFingerprintAttribute fingerprintAttribute = null;
        STUNMessageIntegrityAttribute messageIntegrityAttribute = null;
        ByteCollection attributeBytes = new ByteCollection();
        byte[] lengthBytes;

        // Gather attribute bytes.
        int messageLength;
        // Every other attribute is written in list order. Integrity and fingerprint are held back
        // wherever they sit in the list.
        for (STUNAttribute attribute : getAttributeList()) {
            if (attribute instanceof STUNFingerprintAttribute) {
                // Fingerprint must be sent last.
                fingerprintAttribute = (STUNFingerprintAttribute)attribute;
            }
            else if (attribute instanceof STUNMessageIntegrityAttribute) {
                // Message integrity must be sent second last.
                messageIntegrityAttribute = (STUNMessageIntegrityAttribute)attribute;
            }
            else {
                attributeBytes.addRange(attribute.getBytes());
            }
        }

        // Assemble initial message (without fingerprint and message integrity).
        bytes.addRange(typeBytes); // type, including method
        // The length field counts only attribute bytes, not the 20-byte header. Offsets are 0-1
        // type, 2-3 length, 4-7 cookie and 8-19 transaction ID.
        messageLength = attributeBytes.getCount();
        lengthBytes = BitAssistant.getShortBytesFromIntegerNetwork(messageLength);
        bytes.addRange(lengthBytes); // length
        bytes.addRange(getMagicCookie()); // magic cookie
        bytes.addRange(getTransactionId()); // transaction ID
        bytes.addRange(attributeBytes); // attributes

        // Insert message integrity.
        if (messageIntegrityAttribute != null) {
            // Adds 24: the 4-byte attribute header plus a 20-byte HMAC-SHA1 value. The length at
            // offset 2 is rewritten before hashing, so the HMAC covers a header that already
            // counts the integrity attribute but not the fingerprint. Example: 40 attribute bytes
            // give a length of 64.
            messageLength += 24;
            lengthBytes = BitAssistant.getShortBytesFromIntegerNetwork(messageLength);
            bytes.removeRange(2, 2); // remove old length
            bytes.insertRange(2, lengthBytes);

            // Get message integrity.
            byte[] messageIntegrityBytes = messageIntegrityAttribute.getBytes(bytes.toArray());
            bytes.addRange(messageIntegrityBytes); // message integrity
        }

        // Insert fingerprint.
        if (fingerprintAttribute != null) {
            // Adds 8 for the fingerprint attribute, so the 64 in the example above becomes 72.
            // This runs after integrity because the fingerprint covers the integrity bytes as
            // well.
            messageLength += 8;
            lengthBytes = BitAssistant.getShortBytesFromIntegerNetwork(messageLength);
            bytes.removeRange(2, 2); // remove old length
            bytes.insertRange(2, lengthBytes);

            // Get fingerprint.
            byte[] fingerprintBytes = fingerprintAttribute.getBytes(bytes.toArray());
            bytes.addRange(fingerprintBytes); // fingerprint
        }

        // Return bytes.
        return bytes.toArray();
    }

    public STUNChannelNumberAttribute getChannelNumber() {
        return (STUNChannelNumberAttribute)getAttribute(STUNChannelNumberAttribute.class);
    }

    public STUNDataAttribute getData() {
        return (STUNDataAttribute)getAttribute(STUNDataAttribute.class);
    }

    public STUNDontFragmentAttribute getDontFragment() {
        return (STUNDontFragmentAttribute)getAttribute(STUNDontFragmentAttribute.class);
    }

    public STUNErrorCodeAttribute getErrorCode() {
        return (STUNErrorCodeAttribute)getAttribute(STUNErrorCodeAttribute.class);
    }

    public STUNEvenPortAttribute getEvenPort() {
        return (STUNEvenPortAttribute)getAttribute(STUNEvenPortAttribute.class);
    }

    public STUNFingerprintAttribute getFingerprint() {
        return (STUNFingerprintAttribute)getAttribute(STUNFingerprintAttribute.class);
    }

    public STUNIceControlledAttribute getIceControlled() {
        return (STUNIceControlledAttribute)getAttribute(STUNIceControlledAttribute.class);
    }

    public STUNIceControllingAttribute getIceControlling() {
        return (STUNIceControllingAttribute)getAttribute(STUNIceControllingAttribute.class);
    }

    public STUNLifetimeAttribute getLifetime() {
        return (STUNLifetimeAttribute)getAttribute(STUNLifetimeAttribute.class);
    }

    /**
     * Returns the shared static array itself; writing into it would change both serialization and
     * the cookie check in parseBytes.
     */
    static byte[] getMagicCookie() {
        return _magicCookie;
    }

    public STUNMappedAddressAttribute getMappedAddress() {
        return (STUNMappedAddressAttribute)getAttribute(STUNMappedAddressAttribute.class);
    }

    public STUNMessageIntegrityAttribute getMessageIntegrity() {
        return (STUNMessageIntegrityAttribute)getAttribute(STUNMessageIntegrityAttribute.class);
    }

    public STUNMessageType getMessageType() {
        return _messageType;
    }

    /**
     * Looks up the exact class name first, then recurses up the superclass chain. A subclass
     * therefore inherits its base class's method. The chain ends at a class whose superclass is
     * null, and 0 is returned if no class in it is registered.
     */
    public static byte getMethod(Class type) {
        STUNMessageRegistration registration;
        synchronized (_registeredMessagesLock) {
            registration = null;
            // Holder acts as an out-parameter for tryGetValue. registration is only used when
            // registrationResult is true.
            Holder<STUNMessageRegistration> registrationHolder = new Holder(registration);
            boolean registrationResult = HashMapExtensions.tryGetValue(_registeredMessages, type.getName(), registrationHolder);
            registration = registrationHolder.getValue();
            if (registrationResult) {
                return registration.getMethod();
            }
        }

        // Check base class type.
        Class baseType = type.getSuperclass();
        if (baseType != null) {
            return getMethod(baseType);
        }

        // Method not found.
        return 0;
    }

    public STUNNonceAttribute getNonce() {
        return (STUNNonceAttribute)getAttribute(STUNNonceAttribute.class);
    }

    public STUNPriorityAttribute getPriority() {
        return (STUNPriorityAttribute)getAttribute(STUNPriorityAttribute.class);
    }

    public STUNRealmAttribute getRealm() {
        return (STUNRealmAttribute)getAttribute(STUNRealmAttribute.class);
    }

    public STUNRequestedTransportAttribute getRequestedTransport() {
        return (STUNRequestedTransportAttribute)getAttribute(STUNRequestedTransportAttribute.class);
    }

    public STUNReservationTokenAttribute getReservationToken() {
        return (STUNReservationTokenAttribute)getAttribute(STUNReservationTokenAttribute.class);
    }

    public STUNSoftwareAttribute getSoftware() {
        return (STUNSoftwareAttribute)getAttribute(STUNSoftwareAttribute.class);
    }

    /**
     * Returns the stored array, not a copy. Writes through it change the ID that getBytes sends.
     */
    public byte[] getTransactionId() {
        return _transactionId;
    }

    /**
     * Worked values for method 0x01: Request gives {0x00, 0x01}, Indication {0x00, 0x11},
     * SuccessResponse {0x01, 0x01} and ErrorResponse {0x01, 0x11}. parseBytes reverses this
     * mapping.
     */
    private static byte[] getTypeBytes(byte method, STUNMessageType messageType) {
        byte[] typeBytes = new byte[2];

        // Write message class.
        // Request and Indication have the low class bit clear; both response kinds set it.
        if (messageType == STUNMessageType.Request || messageType == STUNMessageType.Indication) {
            typeBytes[0] = (byte)0;
        } else {
            typeBytes[0] = (byte)1;
        }

        // Write message method and trailing class bit.
        // Request and SuccessResponse have bit 0x10 clear; Indication and ErrorResponse set it.
        if (messageType == STUNMessageType.Request || messageType == STUNMessageType.SuccessResponse) {
            typeBytes[1] = method;
        } else {
            typeBytes[1] = (byte)(method | 0x10);
        }

        return typeBytes;
    }

    public STUNUnknownAttributesAttribute getUnknownAttributes() {
        return (STUNUnknownAttributesAttribute)getAttribute(STUNUnknownAttributesAttribute.class);
    }

    public STUNUseCandidateAttribute getUseCandidate() {
        return (STUNUseCandidateAttribute)getAttribute(STUNUseCandidateAttribute.class);
    }

    public STUNUsernameAttribute getUsername() {
        return (STUNUsernameAttribute)getAttribute(STUNUsernameAttribute.class);
    }

    public STUNXorMappedAddressAttribute getXorMappedAddress() {
        return (STUNXorMappedAddressAttribute)getAttribute(STUNXorMappedAddressAttribute.class);
    }

    public STUNXorPeerAddressAttribute getXorPeerAddress() {
        return (STUNXorPeerAddressAttribute)getAttribute(STUNXorPeerAddressAttribute.class);
    }

    public STUNXorRelayedAddressAttribute getXorRelayedAddress() {
        return (STUNXorRelayedAddressAttribute)getAttribute(STUNXorRelayedAddressAttribute.class);
    }

    /**
     * Parses a STUN message from its byte representation.
     *
     * @param bytes The bytes of the STUN message to parse.
     * @return A STUN message based on the bytes or null if the message could not be parsed.
     */
    public static STUNMessage parseBytes(byte[] bytes) {
        // STUN requires at least 20 bytes (message header).
        if (bytes != null && ArrayExtensions.getLength(bytes) >= 20) {
            byte messageHeaderByte1;
            byte messageMethod;
            byte messageClassBit1;
            byte messageClassBit2;
            STUNMessageType messageType;
            byte[] messageLengthBytes;
            int messageLength;
            byte[] magicCookieBytes;
            byte[] transactionID;
            byte[] messageHeaderBytes;

            // Get the message type.
            messageHeaderBytes = BitAssistant.subArray(bytes, 0, 2);
            messageHeaderByte1 = messageHeaderBytes[1];
            // Only the low four bits of the second type byte are taken as the method; bit 0x10 is
            // read separately as the second class bit.
            messageMethod = (byte)(messageHeaderByte1 & 0xF);
            messageClassBit1 = (byte)(messageHeaderBytes[0] & 1);
            // This value is 0 or 16 rather than 0 or 1, which is why the comparisons below test
            // against 16.
            messageClassBit2 = (byte)(messageHeaderByte1 & 0x10);

            // Get message type.
            // Both class bits clear means Request, the default here.
            messageType = STUNMessageType.Request;
            if (messageClassBit1 == 1 && messageClassBit2 == 0) {
                messageType = STUNMessageType.SuccessResponse;
            }
            else if (messageClassBit1 == 1 && messageClassBit2 == 16) {
                messageType = STUNMessageType.ErrorResponse;
            }
            else if (messageClassBit1 == 0 && messageClassBit2 == 16) {
                messageType = STUNMessageType.Indication;
            }

            // Get the message length.
            messageLengthBytes = BitAssistant.subArray(bytes, 2, 2);
            // The length is read as a signed short, so a length of 0x8000 or more comes out
            // negative and fails the size check below.
            messageLength = (int)BitAssistant.toShortNetwork(messageLengthBytes, 0);
            // The header length must match the input exactly. A buffer with extra trailing bytes,
            // or one shorter than the declared length, returns null.
            if (20 + messageLength != ArrayExtensions.getLength(bytes)) {
                return null;
            }

            // Get the magic cookie.
            magicCookieBytes = BitAssistant.subArray(bytes, 4, 4);
            // Compares all four cookie bytes; any mismatch rejects the input as not this message
            // format.
            for (int i = 0; i < ArrayExtensions.getLength(getMagicCookie()); i++) {
                if (getMagicCookie()[i] != magicCookieBytes[i]) {
                    return null;
                }
            }

            // Get the transaction ID.
            transactionID = BitAssistant.subArray(bytes, 8, 12);

            // Create the relevant message.
            STUNMessage message = createMessage(messageMethod, messageType, transactionID);
            if (message == null) {
                return null;
            }
            // Requests and indications are built without the ID (see the factories). Assigning the
            // parsed ID here makes every parsed message carry the ID from the wire.
            message.setTransactionId(transactionID);

            // Get the attribute bytes.
            byte[] attributeBytes = BitAssistant.subArray(bytes, 20, messageLength);
            byte[] messageIntegrityHeaderBytes;

            // Read attributes.
            int attributeIndex = 0;
            while (true) {
                // Parsing stops cleanly once the index reaches the end of the attribute area.
                if (attributeIndex >= ArrayExtensions.getLength(attributeBytes)) {
                    break;
                }
                byte[] remainingBytes = BitAssistant.subArray(attributeBytes, attributeIndex);
                short attributeLengthTmp = STUNAttribute.getLength(remainingBytes);
                // A -1 from STUNAttribute.getLength stops the loop. Attributes read so far stay on
                // the message, and it is still returned.
                if (attributeLengthTmp == -1) {
                    break;
                }
                int attributeLength = (int)attributeLengthTmp;
                attributeLength += 4; // attribute header
                // The < 4 test catches a header length that read as negative. An attribute running
                // past the end also stops the loop, keeping the earlier attributes.
                if (attributeLength < 4 || attributeIndex + attributeLength > ArrayExtensions.getLength(attributeBytes)) {
                    break;
                }

                // Copies the header plus every attribute before this one, the same prefix getBytes
                // hashed before adding integrity or fingerprint.
                messageIntegrityHeaderBytes = BitAssistant.subArray(bytes, 0, 20 + attributeIndex);
                ByteCollection messageIntegrityHeaderByteCollection = new ByteCollection(messageIntegrityHeaderBytes);

                // Fix message length.
                int messageIntegrityLength = attributeIndex + attributeLength;
                while (messageIntegrityLength % 4 > 0) {
                    messageIntegrityLength++;
                }

                // Cast to short is lossless here because messageLength itself came from a two-byte
                // field and this value does not exceed it after rounding.
                byte[] messageIntegrityLengthBytes = BitAssistant.getShortBytesNetwork((short)messageIntegrityLength);
                messageIntegrityHeaderByteCollection.removeRange(2, 2);
                messageIntegrityHeaderByteCollection.insertRange(2, messageIntegrityLengthBytes);

                // Each attribute gets its own bytes without padding, the transaction ID and this
                // adjusted prefix, so integrity and fingerprint can verify against it. A null
                // result is skipped without stopping the loop.
                STUNAttribute attribute = STUNAttribute.parseBytes(BitAssistant.subArray(attributeBytes, attributeIndex, attributeLength), transactionID, messageIntegrityHeaderByteCollection.toArray());
                if (attribute != null) {
                    message.setAttribute(attribute);
                }

                // Moves past the padding to the next 4-byte boundary. Example: a 5-byte value
                // makes the length 9, so the index advances from 0 to 12.
                attributeIndex += attributeLength;
                while (attributeIndex % 4 > 0) {
                    attributeIndex++;
                }
            }

            // Return the message.
            return message;
        }

        // Reached for null input or anything shorter than the 20-byte header.
        return null;
    }

    /**
     * Registers a STUN message type.
     *
     * @param type The message type to register.
     * @param method The method of the message.
     * @param creationDelegate The delegate used to create an instance of the message.
     */
    static void registerMessage(Class type, byte method, STUNMessageCreationDelegate creationDelegate) {
        synchronized (_registeredMessagesLock) {
            // put overwrites any earlier registration of the same class name.
            HashMapExtensions.getItem(_registeredMessages).put(type.getName(), new STUNMessageRegistration(method, creationDelegate));
        }
    }

    /**
     * Associates an alternate server attribute with this message.
     *
     * @param attribute The alternate server attribute.
     */
    public void setAlternateServer(STUNAlternateServerAttribute attribute) {
        setAttribute(attribute);
    }

    <T extends STUNAttribute> void setAttribute(T attribute) {
        // Removes every attribute of exactly the same class before appending, so the list never
        // holds two of one class.
        for (int i = 0; i < ArrayListExtensions.getCount(getAttributeList()); i++) {
            STUNAttribute currentAttribute = ArrayListExtensions.getItem(getAttributeList()).get(i);
            if (currentAttribute.getClass() == attribute.getClass()) {
                ArrayListExtensions.removeAt(getAttributeList(), i);
                // Steps back after removeAt because the following elements shift down one place
                // and would otherwise be skipped.
                i--;
            }
        }
        // Appending moves a replaced attribute to the end of the list, which changes its position
        // in getBytes output.
        getAttributeList().add(attribute);
    }

    private void setAttributeList(ArrayList<STUNAttribute> value) {
        _attributeList = value;
    }

    public void setChannelNumber(STUNChannelNumberAttribute attribute) {
        setAttribute(attribute);
    }

    public void setData(STUNDataAttribute attribute) {
        setAttribute(attribute);
    }

    public void setDontFragment(STUNDontFragmentAttribute attribute) {
        setAttribute(attribute);
    }

    public void setErrorCode(STUNErrorCodeAttribute attribute) {
        setAttribute(attribute);
    }

    public void setEvenPort(STUNEvenPortAttribute attribute) {
        setAttribute(attribute);
    }

    public void setFingerprint(STUNFingerprintAttribute attribute) {
        setAttribute(attribute);
    }

    public void setIceControlled(STUNIceControlledAttribute attribute) {
        setAttribute(attribute);
    }

    public void setIceControlling(STUNIceControllingAttribute attribute) {
        setAttribute(attribute);
    }

    public void setLifetime(STUNLifetimeAttribute attribute) {
        setAttribute(attribute);
    }

    private static void setMagicCookie(byte[] value) {
        _magicCookie = value;
    }

    public void setMappedAddress(STUNMappedAddressAttribute attribute) {
        setAttribute(attribute);
    }

    public void setMessageIntegrity(STUNMessageIntegrityAttribute attribute) {
        setAttribute(attribute);
    }

    private void setMessageType(STUNMessageType value) {
        _messageType = value;
    }

    public void setNonce(STUNNonceAttribute attribute) {
        setAttribute(attribute);
    }

    public void setPriority(STUNPriorityAttribute attribute) {
        setAttribute(attribute);
    }

    public void setRealm(STUNRealmAttribute attribute) {
        setAttribute(attribute);
    }

    public void setRequestedTransport(STUNRequestedTransportAttribute attribute) {
        setAttribute(attribute);
    }

    public void setReservationToken(STUNReservationTokenAttribute attribute) {
        setAttribute(attribute);
    }

    public void setSoftware(STUNSoftwareAttribute attribute) {
        setAttribute(attribute);
    }

    private void setTransactionId(byte[] value) {
        _transactionId = value;
    }

    public void setUnknownAttributes(STUNUnknownAttributesAttribute attribute) {
        setAttribute(attribute);
    }

    public void setUseCandidate(STUNUseCandidateAttribute attribute) {
        setAttribute(attribute);
    }

    public void setUsername(STUNUsernameAttribute attribute) {
        setAttribute(attribute);
    }

    public void setXorMappedAddress(STUNXorMappedAddressAttribute attribute) {
        setAttribute(attribute);
    }

    public void setXorPeerAddress(STUNXorPeerAddressAttribute attribute) {
        setAttribute(attribute);
    }

    public void setXorRelayedAddress(STUNXorRelayedAddressAttribute attribute) {
        setAttribute(attribute);
    }

    /**
     * Removes a STUN message type.
     *
     * @param type The message type to remove.
     * @return True if the message was registered; false otherwise.
     */
    static boolean unregisterMessage(Class type) {
        synchronized (_registeredMessagesLock) {
            // After removal, getMethod for this class falls back to whatever its superclasses have
            // registered.
            return HashMapExtensions.remove(_registeredMessages, type.getName());
        }
    }

}
