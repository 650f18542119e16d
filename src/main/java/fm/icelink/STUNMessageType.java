package fm.icelink;

/**
 * The four STUN message classes (RFC 5389 section 6).
 */
enum STUNMessageType {
    /**
     * Listed in the order of the class bits, 0b00 to 0b11 in RFC 5389.
     */
    Request,
    Indication,
    SuccessResponse,
    ErrorResponse
}
