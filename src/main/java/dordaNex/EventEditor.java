package dordaNex;

/**
 * Edits a timeline, timeline event, general event or untimed event.
 */
class EventEditor extends CommonEditor {
	private static final long serialVersionUID = 1L;

	EventEditor(CDgui mainGUI, Event ev, EventData allEvents, ConnectionData cnData, NewObject isNewEv) {
		super(mainGUI, ev);
		isNew = isNewEv;
		setTitle(ev.getEventTypeAsName() + ": " + Utils.flatline(ev.getName()));
		pack();
	}
	/** Rows were moved in the row editor: show the event's row again. */
	public void setRowChanges() {
	}
	public void enDisableDeleteTlEvent(boolean enable) {
	}
}
