package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of ICEAgent.create.
 */
class ICECreateCompleteArgs extends Dynamic {
}
