/*
 * Holds three XML tag names and a single static ListingHandler shared by all callers, null until
 * setHandler is called.
 */
package s3.listing;

public abstract class S3ListingParser {

	public static final String[] TAG_NAMES = new String[] { "ListBucketResult", "Contents", "Key" };

	public static ListingHandler handler = null;

	public static void setHandler(ListingHandler handler) {
		S3ListingParser.handler = handler;
	}

	public static interface ListingHandler {
	}
}
