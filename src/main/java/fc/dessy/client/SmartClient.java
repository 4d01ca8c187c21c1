/*
 * Runs a retrieval experiment over a dataset directory: it reads queries from query.text, turns
 * each into a readdir path and measures the replies against qrels.text. The main thread parses one
 * query at a time with extractQuery and sends it over SecureComms. It then queues the query id and
 * reply with the RelevanceThread. That thread loads the relevance judgments, drains the queue and
 * prints one `queryId count precision recall` line per distinct result. stopRunning is called
 * after the last query, and the thread keeps going until its queue is empty.
 */
package fc.dessy.client;

import fc.dessy.indexing.helper.SmartHelper;
import fc.dessy.lang.TextLib;
import fc.util.Pair;
import fc.util.StringUtil;
import fc.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;

public class SmartClient {

	static DessyComms comms = null;

	private Scanner reader = null;
	/**
	 * Set once any "*FIND" id line is seen; from then on every line after an id counts as query
	 * text without needing ".W".
	 */
	private boolean timeFormat = false;
	/**
	 * When extractQuery meets the next query's id line, it stores the id in lastId and sets this
	 * flag, so the next call starts collecting text at once.
	 */
	private boolean usePreviousI = false;
	private int lastId = -1;
	RelevanceThread t = null;

	public SmartClient(String[] args) {
		comms = new SecureComms();
		comms.setAddress(args[0]);
		comms.setPort(args[1]);
	}

	/**
	 * queryInfo is the full argument array; index 2 is the dataset directory.
	 */
	public void runExperiment(String[] queryInfo) {
		if (queryInfo[2] == null || queryInfo[2].length() == 0)
			return;
		String queryText = queryInfo[2] + "/query.text";
		String queryRels = queryInfo[2] + "/qrels.text";
		try {
			// A missing stopword file is ignored and the run continues without extra stopwords.
			TextLib.addStopWords(SmartHelper.getStopwords(queryInfo[2]));
		} catch (FileNotFoundException e2) {
		}
		// Started before any query is sent, so judgments load while queries are parsed; requests
		// queue up until then.
		t = new RelevanceThread(queryRels);
		t.start();

		try {
			reader = new Scanner(new File(queryText));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		comms.connect();

		while (reader.hasNextLine()) {
			try {
				Pair<Integer, String> queryPair = extractQuery(reader);
				int id = queryPair.getFirst();
				String query = queryPair.getSecond();
				if (query != null && query.length() > 0) {
					queryForFiles(id, query);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		t.stopRunning();
	}

	/**
	 * Example: lines ".I 1", ".W", "fast search", ".I 2" return id 1 with
	 * "any:/fast/operator:/or/any:/search" if cleanup keeps both words. They also leave lastId at
	 * 2 for the next call.
	 */
	private Pair<Integer, String> extractQuery(Scanner reader) {
		boolean inQuery = false;
		StringBuffer queryText = new StringBuffer();
		int id = 0;

		if (!usePreviousI) {
			while (reader.hasNextLine()) {
				String line = reader.nextLine().trim();
				// Lines before the first id line are skipped; if none is found, id stays 0.
				if (line.startsWith(".I") || line.startsWith("*FIND")) {
					id = queryId(line);
					break;
				}
			}
		} else {
			usePreviousI = false;
			id = lastId;
		}

		while (reader.hasNextLine()) {
			String line = reader.nextLine().trim();
			if (timeFormat) {
				inQuery = true;
			}
			if (line.equals(".W")) {
				inQuery = true;
				continue;
			} else if (line.startsWith(".I") || line.startsWith("*FIND")) {
				lastId = queryId(line);
				usePreviousI = true;
				break;
			} else if (line.equals(".N")) {
				// ".N" ends the query text; the following id line is then found by the scan above.
				break;
			}

			// Before ".W", lines are skipped unless timeFormat is set.
			if (!inQuery)
				continue;

			String[] lineWords = StringUtil
			        .splitWords(line, true, TextLib.SPLIT_CHARS);
			for (String s : lineWords) {
				s = TextLib.cleanup(s);
				if (s != null) {
					if (queryText.length() > 0) {
						queryText.append("/operator:/or/");
					}
					queryText.append("any:/" + s);
				}
			}
		}

		System.err.println("Returning query " + id + ": " + queryText.toString());
		return new Pair<Integer, String>(id, queryText.toString());
	}

	/**
	 * ".I 12" takes the text from index 3, giving 12; "*FIND 7" takes the text after the last
	 * space, giving 7. Any line that yields no valid number ends the process.
	 */
	private int queryId(String line) {
		int id = -1;
		String idline = null;
		if (line.startsWith(".I")) {
			idline = line.substring(3);
		} else if (line.startsWith("*FIND")) {
			timeFormat = true;
			int space = line.lastIndexOf(' ') + 1;
			if (space > 0) {
				idline = line.substring(space);
			}
		}
		id = getInt(idline);
		if (id == -1) {
			System.err.println("Aborting, invalid identifier line: " + line);
			System.exit(1);
		}
		return id;
	}

	private void queryForFiles(int queryId, String query) throws IOException {
		if (query == null)
			return;
		// The reply pair's first value is used as the number of entries to read and is printed as
		// the result count; the second is the list text.
		t.schedulePrintRelevances(queryId, comms.readdir("//" + query));
	}

	/**
	 * Returns -1 for empty or non-numeric input, which callers treat as invalid.
	 */
	public int getInt(String representation) {
		if (Util.isEmpty(representation))
			return -1;
		int i = -1;
		try {
			i = Integer.parseInt(representation);
		} catch (NumberFormatException e) {
			System.err.println("Could not read an integer out of "
			        + representation);
		}
		return i;
	}

	/**
	 * Usage: SmartClient server port queryfilesdir
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints usage on a wrong argument count and stops.
		if (args.length != 3) {
			System.out.println("Usage: java SmartClient address port path/to/dataset/files");
			System.out.println("Output:\nqueryId number_of_results precision recall");
			return;
		}
		SmartClient c = new SmartClient(args);
		c.runExperiment(args);
	}

	private class RelevanceThread extends Thread {

		Scanner qrels = null;
		boolean ready = false;
		boolean running = false;
		/**
		 * Maps each query id to the sorted set of relevant document ids.
		 */
		Map<Integer, SortedSet<Integer>> relMap = new HashMap<Integer, SortedSet<Integer>>();
		/**
		 * Queue of (query id, (entry count, list text)); guarded by this thread object's monitor.
		 */
		LinkedList<Pair<Integer, Pair<Integer, String>>> relevanceRequests = new LinkedList<Pair<Integer, Pair<Integer, String>>>();

		public RelevanceThread(String qrels) {
			try {
				this.qrels = new Scanner(new File(qrels));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			running = true;
			initializeRelMap();
			ready = true;

			// Keeps looping after stopRunning until the queue is empty. wait(1000) is a timed
			// poll, since scheduling never calls notify.
			while (running || relevanceRequests.size() > 0) {
				while (relevanceRequests.size() > 0) {
					handleRelevanceRequest();
				}
				synchronized (this) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}

		/**
		 * Each record is two integers followed by two skipped tokens, and consecutive records with
		 * the same id form one set. Example: "1 5 0 0 1 9 0 0 2 3 0 0" gives {1:[5,9], 2:[3]}. An
		 * id that comes back after another id replaces its earlier set.
		 */
		private void initializeRelMap() {
			int lastId = -1;
			SortedSet<Integer> set = null;
			while (qrels.hasNext()) {
				int id = -1, rel = -1;
				if (qrels.hasNextInt())
					id = qrels.nextInt();
				if (qrels.hasNextInt())
					rel = qrels.nextInt();

				if (qrels.hasNext()) {
					qrels.next();
				}
				if (qrels.hasNext()) {
					qrels.next();
				}

				if (lastId != id) {
					if (set != null) {
						System.err.println("Rel: " + lastId + " -> " + set);
						relMap.put(lastId, set);
					}
					set = new TreeSet<Integer>();
					lastId = id;
				}
				set.add(rel);
			}
			// Stores the last group; with an empty file this maps -1 to null.
			System.err.println("Rel: " + lastId + " -> " + set);
			relMap.put(lastId, set);
		}

		public synchronized void schedulePrintRelevances(int queryId,
		        Pair<Integer, String> p) {
			// Requests that arrive before the relevance map is loaded wait in the queue: run
			// handles them once it is.
			relevanceRequests
			        .addLast(new Pair<Integer, Pair<Integer, String>>(queryId,
			                p));
		}

		private void handleRelevanceRequest() {
			Pair<Integer, Pair<Integer, String>> req = null;
			// Only the removal from the queue is locked; scoring runs outside the lock.
			synchronized (this) {
				if (relevanceRequests.size() <= 0)
					return;
				req = relevanceRequests.removeFirst();
			}
			int queryId = req.getFirst();
			Pair<Integer, String> p = req.getSecond();
			String directoryList = p.getSecond();
			ArrayList<Integer> retrieved = new ArrayList<Integer>();
			fillFiles(p.getFirst(), directoryList, retrieved);

			SortedSet<Integer> relevant = relMap.get(queryId);
			if (relevant == null) {
				System.err.println("Could not find relevance information for query id "
				        + queryId + "!");
				return;
			}
			double oldPrec = -1, oldRec = -1;
			// For each cutoff i from 1 to size, retrieved is scanned until i relevant hits are
			// found. Precision is found / scanned, and recall is found / relevant size. Example:
			// with 4 relevant, retrieved [5,9,2] and 5 and 2 relevant, i=1 gives 1.0 0.25 and i=2
			// gives 0.667 0.5. i=3 and i=4 repeat those values and print nothing.
			for (int i = 1; i <= relevant.size(); i++) {
				int found = 0;
				int iterator;
				for (iterator = 0; found < i && iterator < retrieved.size(); iterator++) {
					int result = retrieved.get(iterator);
					if (relevant.contains(result)) {
						found++;
					}
				}

				// With no retrieved files iterator stays 0 and precision is NaN, which never
				// equals oldPrec, so every cutoff prints.
				double precisionValue = (found * 1.0) / iterator;
				double recallValue = (found * 1.0) / relevant.size();
				if (oldPrec != precisionValue || oldRec != recallValue) {
					System.out.println(queryId + " " + p.getFirst() + " "
					        + precisionValue + " " + recallValue);
					oldPrec = precisionValue;
					oldRec = recallValue;
				}
			}
		}

		/**
		 * Entries are newline-terminated and alternate between a path line that is parsed and a
		 * line that is skipped. The first character of each path is dropped, then one more leading
		 * '/'. Example: "/f/12.smart\nx\n/f/7\n" yields [12, 7]. Parsing stops once listEntries
		 * ids are collected, and a non-numeric id ends the process.
		 */
		private void fillFiles(int listEntries, String directoryList,
		        ArrayList<Integer> fileList) {
			if (listEntries == 0 || directoryList == null
			        || directoryList.length() == 0 || fileList == null)
				return;

			boolean oddNumber = false;
			int mark = 0;
			for (int i = 1; i < directoryList.length() && fileList.size() < listEntries; i++) {
				if (directoryList.charAt(i) == '\n') {
					if (oddNumber) {
						oddNumber = false;
					} else {
						int pos = mark + 1;
						if (directoryList.charAt(pos) == '/')
							pos++;
						String tentativeFile = directoryList.substring(pos, i);
						if (tentativeFile.endsWith(".smart")) {
							tentativeFile = tentativeFile.substring(0,
							        tentativeFile.length() - 6);
						}
						if (tentativeFile.startsWith("f/"))
							tentativeFile = tentativeFile.substring(2);
						int file = getInt(tentativeFile);
						if (file == -1) {
							System.err.println("Aborting, invalid file list, offending part: "
							        + tentativeFile
							        + ", list: "
							        + directoryList);
							System.exit(1);
						}

						fileList.add(file);

						oddNumber = true;
					}
					mark = i + 1;
				}
			}
		}

		/**
		 * Lets run finish once its queue is empty.
		 */
		public synchronized void stopRunning() {
			running = false;
		}

	}
}
