package dordaNex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONWriter;

/**
 * All connections of a file. TimePanel keeps this object for the file, so it is never replaced.
 */
class ConnectionData {
	private ArrayList<Connection> connections = new ArrayList<Connection>();

	public List<Connection> getConnections() {
		return connections;
	}
	public int getNumberOfConnections() {
		return connections.size();
	}
	public Connection getConnection(int idx) {
		return connections.get(idx);
	}
	/** The connection whose getID() is id, or null. */
	public Connection getConnectionByID(String id) {
		for (Connection cn : connections) {
			if (cn.getID().equals(id)) {
				return cn;
			}
		}
		return null;
	}
	/** Sorts the list in place by name, then by ID (many connections have no name). */
	public void sortConnectionsByName() {
		connections.sort(Comparator.comparing(Connection::getName).thenComparing(Connection::getID));
	}
	public void addConnection(Connection cn) {
		connections.add(cn);
	}
	public boolean deleteConnection(Connection cn) {
		return connections.remove(cn);
	}

	/** The earliest of all connection dates, or null when no connection has a date. */
	public LocalDate getEarliestStartDate() {
		LocalDate result = null;
		for (Connection cn : connections) {
			for (LocalDate d : cn.getDates().toArray()) {
				if (d != null && (result == null || d.isBefore(result))) {
					result = d;
				}
			}
		}
		return result;
	}

	/** The latest of all connection dates, or null when no connection has a date. */
	public LocalDate getLatestEndDate() {
		LocalDate result = null;
		for (Connection cn : connections) {
			for (LocalDate d : cn.getDates().toArray()) {
				if (d != null && (result == null || d.isAfter(result))) {
					result = d;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the "connections" array. A filtered save writes only shown connections whose two
	 * events are written too.
	 */
	public void toJSON(JSONWriter writer, CDgui gui) {
		boolean filtered = gui.getFilterSaveAs();
		writer.key("connections").array();
		for (Connection cn : connections) {
			if (filtered && !(cn.isShown() && isWritten(cn.getSourceEvent()) && isWritten(cn.getDestEvent()))) {
				continue;
			}
			cn.toJSON(writer, gui);
		}
		writer.endArray();
	}

	/** Whether a filtered save writes this event (EventData.writeEventsToJSON's rule). */
	private static boolean isWritten(Event ev) {
		return ev.isShown() && (ev.getEventTimeline() == null || ev.getEventTimeline().isShown());
	}
}
