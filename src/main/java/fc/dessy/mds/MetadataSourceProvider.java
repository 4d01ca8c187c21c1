/*
 * A static registry of metadata sources: callers add sources, and crawlSources then crawls them in
 * the order they were added.
 */
package fc.dessy.mds;

import fc.syxaw.hierfs.SyxawFile;

import java.util.Iterator;
import java.util.LinkedList;

public class MetadataSourceProvider
{
	// Type definitions
	public static final int FLICKR_METADATA_SOURCE = 133;

	private static LinkedList<MetadataSource> sources = new LinkedList<MetadataSource>();

	public static void addLocalSource( SyxawFile f)
	{
		sources.add( new LocalMetadataSource( f));
	}

	public static void addRemoteSource( String url, int type)
	{
		// Only FLICKR_METADATA_SOURCE adds a source; any other type value adds nothing.
		if( type == FLICKR_METADATA_SOURCE) {
			sources.add( new FlickrMetadataSource());
		}
	}

	public static void crawlSources()
	{
		Iterator<MetadataSource> it = sources.iterator();
		while( it.hasNext()) {
			it.next().crawl();
		}
	}

}
