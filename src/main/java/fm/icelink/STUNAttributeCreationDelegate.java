package fm.icelink;

/**
 * Builds an attribute of one registered type from its value bytes.
 */
interface STUNAttributeCreationDelegate {
    /**
     * Gets the parsed value bytes of one attribute and returns the attribute built from them.
     */
    STUNAttribute invoke(STUNAttributeCreationArgs e);
}
