package save;

/**
 * Where the data of a delta comes from. Deltas with source NONE are
 * skipped when saving unless all deltas are to be saved.
 *
 */
enum Source
{
	/**
	 * NONE deltas are written only when saving all.
	 */
	NONE,
	FILE,
	BGM,
	LBS
}
