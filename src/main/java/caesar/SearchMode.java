/*
 * Two search modes, FLAT and RECURSIVE, with no behaviour attached.
 */
package caesar;

public enum SearchMode {
	FLAT,
	RECURSIVE
}
