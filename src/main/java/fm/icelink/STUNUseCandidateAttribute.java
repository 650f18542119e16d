package fm.icelink;

/**
 * USE-CANDIDATE (RFC 5245 section 19.1): no value.
 */
class STUNUseCandidateAttribute extends STUNAttribute {
    @Override
    byte[] getValueBytes() {
        // A flag only: its presence nominates the pair, so it has no value.
        return null;
    }
}
