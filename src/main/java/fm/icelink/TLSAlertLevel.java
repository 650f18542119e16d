package fm.icelink;

/**
 * Alert levels of RFC 4346, 7.2.
 */
class TLSAlertLevel
{
    /**
     * One wire byte, sent before the description byte in every alert.
     */
    public static final int Warning = 1;
    public static final int Fatal = 2;
}
