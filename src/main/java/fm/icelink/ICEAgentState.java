package fm.icelink;

/**
 * Processing state of an ICE agent.
 */
enum ICEAgentState {
    Inactive, Running, Completing, Completed, Failed
}
