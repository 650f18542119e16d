package fm.icelink;

/**
 * The media type of a stream.
 */
public enum StreamType
{
	Audio, Video
}
