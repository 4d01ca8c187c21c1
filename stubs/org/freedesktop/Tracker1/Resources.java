package org.freedesktop.Tracker1;

import java.util.List;

/** Placeholder: not written yet. */
public interface Resources extends org.freedesktop.dbus.DBusInterface {

    public List<List<String>> SparqlQuery(String p0);
}
