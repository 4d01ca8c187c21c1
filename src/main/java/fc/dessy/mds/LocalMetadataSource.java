/*
 * Walks a SyxawFile tree from a root and hands each non-hidden regular file to IndexKeeper. It
 * uses an explicit stack rather than recursion. When the active indexer is probabilistic, that
 * indexer crawls the root itself.
 */
package fc.dessy.mds;

import fc.dessy.api.IndexKeeper;
import fc.dessy.indexing.ProbabilisticIndexer;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.Stack;
import fc.util.log.Log;

public class LocalMetadataSource
	implements MetadataSource
{

	private SyxawFile root = null;

	public LocalMetadataSource( SyxawFile f)
	{
		root = f;
	}
	@Override
	public void crawl()
	{
		// Only the root's own name is checked against ".syxaw".
		if( root.getName().startsWith( ".syxaw")) {
			return;
		}
		if( !root.exists()) {
			Log.log( "Sorry, " + root +
			         "does not exist.",
			         Log.ERROR);
			return;
		}

		// fc.dessy.indexing.probabilistic: the probabilistic indexer crawls its own sample.
		if( IndexKeeper.indexer instanceof ProbabilisticIndexer) {
			((ProbabilisticIndexer) IndexKeeper.indexer).crawl( root);
			return;
		}

		Stack<SyxawFile> s = new Stack<SyxawFile>();
		s.push( root);
		// Directories come off the stack last-pushed first, so the tree is walked depth-first.
		while( !s.isEmpty()) {
			SyxawFile sf = s.pop();
			String[] childNames = sf.list();
			for( int i = 0; i < childNames.length; i++) {
				SyxawFile child = sf.getChildFile( childNames[i]);
				// Skipping names that start with "." also prunes whole hidden directories.
				if( child.getName().startsWith( ".")) {
					continue;  /* We don't care about hidden files */
				} else if( child.isDirectory()) {
					s.push( child);
				} else if( child.isFile()) {

					IndexKeeper.indexFile( child);
				}
			}
		}
	}
}
