package fm.icelink;

import fm.DateExtensions;

import java.util.Date;

/**
 * A TURN permission (RFC 5766 section 8): one peer IP address that may exchange data with an
 * allocation until it expires, 300 seconds after it was made or last refreshed.
 */
class TURNPermission {

    private String _address;
    private Date _expires;

    public TURNPermission(String address) {
        _address = address;
        extendTimeToExpiry();
    }

    public String getAddress() {
        return _address;
    }

    /**
     * Still valid at the exact expiry instant; expired only once now is strictly later.
     */
    public boolean getIsExpired() {
        return DateExtensions.getTicks(DateExtensions.getUtcNow()) > DateExtensions.getTicks(_expires);
    }

    public void extendTimeToExpiry() {
        setTimeToExpiry(300);
    }

    /**
     * Counts from now, not from the previous expiry.
     */
    public void setTimeToExpiry(int timeToExpiry) {
        _expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), timeToExpiry);
    }
}
