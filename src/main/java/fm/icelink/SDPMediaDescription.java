/*
 * Collects one m section and writes it in SDP order: the m line, an optional c line, then the
 * attributes in the order added, each ending in CRLF. Adding and reading attributes is
 * synchronized, and reads return a copied array, so toString iterates a snapshot while other
 * threads add.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * One media section of an SDP message: the m line, an optional c line and the media-level
 * attributes (RFC 4566 section 5).
 */
public class SDPMediaDescription
{
    private SDPRtpAvpMedia _media;
    private SDPConnectionData _connectionData;
    private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    public SDPMediaDescription(SDPRtpAvpMedia media)
    {
        _media = media;
    }

    public SDPRtpAvpMedia getMedia() { return _media; }
    public void setConnectionData(SDPConnectionData value) { _connectionData = value; }

    public synchronized void addMediaAttribute(SDPAttribute attribute)
    {
        _mediaAttributes.add(attribute);
    }

    public synchronized SDPAttribute[] getMediaAttributes()
    {
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(_media.toString()).append("\r\n");
        if (_connectionData != null)
        {
            sb.append(_connectionData).append("\r\n");
        }
        for (SDPAttribute attribute : getMediaAttributes())
        {
            sb.append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
