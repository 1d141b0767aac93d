/*
 * Pair of long values marking a start and an end.
 */
package co.mellevel.lib.model;

public class Span {

	public long start;
	public long end;

	public Span(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
