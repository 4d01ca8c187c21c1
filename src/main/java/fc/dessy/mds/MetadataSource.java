package fc.dessy.mds;

/**
 * Represents a mechanism that provides file system metadata. The method with
 * which metadata is crawled is defined by the implementation
 */

public interface MetadataSource
{
	/**
	 * Crawl the source and index the metadata
	 */

	public void crawl();
}
