package fm.icelink;

/**
 * DONT-FRAGMENT (RFC 5766 section 14.8): no value.
 */
class STUNDontFragmentAttribute extends STUNAttribute {
    @Override
    byte[] getValueBytes() {
        // A flag attribute: its presence is the whole meaning, so it has no value bytes.
        return null;
    }
}
