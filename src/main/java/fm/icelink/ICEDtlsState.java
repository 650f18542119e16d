package fm.icelink;

/**
 * State of the DTLS handshake of a media stream.
 */
enum ICEDtlsState {
    /**
     * Finished and Failed end the handshake; Running lies between Inactive and them.
     */
    Inactive, Running, Finished, Failed
}
