package org.freedesktop.Tracker1;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;

/*
 * Stands in for the DBus interface org.freedesktop.Tracker1.Resources of the Tracker search
 * service, which ships no Java binding: the one method the code calls. dbus-java names the DBus
 * interface after this Java name. Served on the session bus by TrackerStore here.
 */
public interface Resources extends DBusInterface {

	/** Runs a SPARQL query; each row is the list of its column values (DBus type aas). */
	public List<List<String>> SparqlQuery(String query);
}
