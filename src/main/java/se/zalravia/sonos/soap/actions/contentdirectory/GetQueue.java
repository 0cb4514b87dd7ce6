/*
 * Builds a ContentDirectory Browse request that lists the direct children of object Q:0.
 */
package se.zalravia.sonos.soap.actions.contentdirectory;

public class GetQueue extends ContentDirectoryAction {

	private int startingIndex;

	public GetQueue() {
		// Start index at 0, the first track in the Queue
	}

	public GetQueue(final int startingIndex) {
		this.startingIndex = startingIndex;
	}

	@Override
	public String getAction() {
		return "Browse";
	}

	@Override
	public Argument[] getArguments() {
		// Only StartingIndex varies: the stored index is sent as decimal text, so 5 becomes "5".
		return new Argument[] {
				new Argument("ObjectID", "Q:0"),
				new Argument("BrowseFlag", "BrowseDirectChildren"),
				new Argument("Filter", " "),
				new Argument("StartingIndex", "" + startingIndex),
				new Argument("RequestedCount", "0"),
				new Argument("SortCriteria", " ")
		};
	}
}
