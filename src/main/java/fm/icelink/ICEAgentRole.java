package fm.icelink;

/**
 * Role of an ICE agent (RFC 5245 section 2.2): the offerer controls and nominates.
 */
enum ICEAgentRole {
    Controlling, Controlled
}
