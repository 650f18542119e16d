package fm.icelink;

import fm.Dynamic;

/**
 * Raised when the agent starts on an offer or answer, with its role.
 */
class ICEAgentInitArgs extends Dynamic {
    private ICEAgentRole _role;

    public ICEAgentRole getRole() { return _role; }
    /**
     * Whether the agent controls or is controlled.
     */
    public void setRole(ICEAgentRole value) { _role = value; }
}
