package fm.icelink;

/**
 * State of a check list (RFC 5245 section 5.7.4).
 */
enum ICECheckListState {
    /**
     * A list starts Running; candidatePairFailed moves it to Failed only from Running.
     */
    Running, Completed, Failed
}
