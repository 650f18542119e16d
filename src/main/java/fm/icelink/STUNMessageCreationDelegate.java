package fm.icelink;

/**
 * Builds a message of one registered method for a parsed message type.
 */
interface STUNMessageCreationDelegate {
    /**
     * One delegate serves all four message classes of its method; the class arrives in the args.
     */
    STUNMessage invoke(STUNMessageCreationArgs e);
}
