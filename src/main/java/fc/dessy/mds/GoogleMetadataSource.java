package fc.dessy.mds;

import fc.dessy.api.IndexKeeper;

import java.util.ArrayList;

public class GoogleMetadataSource
	implements MetadataSource
{
	String query = null;

	@Override
	public void crawl()
	{
		// Does nothing until setQuery has been called.
		if (query == null)
			return;
		ArrayList<ArrayList<String>> res = GoogleAPI.search(query);
		// A URI the results page ended before naming has no name, and is passed over.
		for( int i = 0; i < res.get(2).size(); i++) {
			String uri = res.get(1).get(i);
			String name = res.get(2).get(i);
			// Descriptions can be fewer than URIs, so this may be null.
			String desc = ( res.get(3).size() > i) ? res.get(3).get( i):null;
			IndexKeeper.indexObject( new GoogleStoredObject (uri, name, desc));
		}
	}

	public void setQuery (String query)
	{
		this.query = query;
	}
}
