package fm.icelink;

/**
 * IP address family.
 */
enum AddressType {
    /**
     * The family of a candidate's or socket's address.
     */
    IPv4, IPv6
}
