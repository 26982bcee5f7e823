package util;

/**
 * Audio mode: MBAC or MBCC.
 *
 */
public enum Mode
{
	/**
	 * Mirrors the MBAC and MBCC game flags in LBSFile.
	 */
	MBAC, MBCC
}
