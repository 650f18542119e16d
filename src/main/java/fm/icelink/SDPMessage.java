/*
 * Parses SDP text into origin, session name, timing, session-level connection data and attributes,
 * plus a list of media descriptions, and writes them back as CRLF text. parse walks the lines in
 * order: c and a lines belong to the session until the first m line and to the latest media
 * description after it, so a line's position decides its owner. toString emits v, o, s, c, t, the
 * session attributes, then each media description's own text.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * An SDP session description (RFC 4566): v, o, s, optional c, t, session attributes, then the
 * media descriptions, as CRLF lines. Line types the code has no use for (i, u, e, p, b, r, z, k)
 * are skipped when read.
 */
public class SDPMessage
{
    private SDPOrigin _origin;
    private String _sessionName;
    private SDPConnectionData _connectionData;
    /**
     * Defaults to "0 0", an unbounded session, when no t line is read.
     */
    private String _timing = "0 0";
    private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
    private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    public SDPMessage(SDPOrigin origin, String sessionName)
    {
        _origin = origin;
        _sessionName = sessionName;
    }

    public static SDPMessage parse(String s) throws Exception
    {
        SDPMessage message = new SDPMessage(null, null);
        SDPMediaDescription media = null;
        // Both LF and CRLF line endings are accepted; otherwise a trailing CR would stay in each
        // value.
        for (String line : s.split("\r?\n"))
        {
            // Every nonblank line must be a type letter followed by '='; lines holding only
            // whitespace are skipped.
            if (line.length() < 2 || line.charAt(1) != '=')
            {
                if (line.trim().length() == 0) { continue; }
                throw new Exception("Invalid SDP line: " + line);
            }
            String value = line.substring(2);
            switch (line.charAt(0))
            {
                // Only version 0 is accepted.
                case 'v': if (!value.trim().equals("0")) { throw new Exception("Unsupported SDP version: " + value); } break;
                case 'o': message._origin = SDPOrigin.parse(value); break;
                case 's': message._sessionName = value; break;
                case 't': message._timing = value; break;
                case 'c':
                    if (media == null) { message._connectionData = SDPConnectionData.parse(value); }
                    else { media.setConnectionData(SDPConnectionData.parse(value)); }
                    break;
                // Each m line starts a new description that receives the c and a lines after it.
                // For v, o, s, t, a=group, m=audio, a=rtcp-mux, the group attribute stays at
                // session level and rtcp-mux goes to audio.
                case 'm': media = new SDPMediaDescription(SDPRtpAvpMedia.parse(value)); message.addMediaDescription(media); break;
                case 'a':
                    if (media == null) { message._sessionAttributes.add(SDPAttribute.parse(value)); }
                    else { media.addMediaAttribute(SDPAttribute.parse(value)); }
                    break;
                default: break;
            }
        }
        // The origin is the only line whose absence is rejected; a missing s line leaves the
        // session name null.
        if (message._origin == null)
        {
            throw new Exception("SDP message has no origin.");
        }
        return message;
    }

    public void addMediaDescription(SDPMediaDescription mediaDescription)
    {
        _mediaDescriptions.add(mediaDescription);
    }

    public SDPMediaDescription[] getMediaDescriptions()
    {
        // Returns a copy, so changing the array does not change the message.
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    public SDPAttribute[] getSessionAttributes()
    {
        return _sessionAttributes.toArray(new SDPAttribute[0]);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("v=0\r\n").append(_origin).append("\r\ns=").append(_sessionName).append("\r\n");
        if (_connectionData != null)
        {
            sb.append(_connectionData).append("\r\n");
        }
        sb.append("t=").append(_timing).append("\r\n");
        for (SDPAttribute attribute : _sessionAttributes)
        {
            sb.append(attribute).append("\r\n");
        }
        for (SDPMediaDescription mediaDescription : _mediaDescriptions)
        {
            sb.append(mediaDescription);
        }
        return sb.toString();
    }
}
