package fm.icelink;

/**
 * Early puts the candidates found before the timeout into the offer/answer; Late trickles each one.
 */
public enum CandidateMode
{
	/**
	 * Early waits up to the early candidates timeout.
	 */
	Early, Late
}
