package dordaNex;

import java.time.LocalDate;

/**
 * Four dates of an event, segment or connection. Events and segments read the slots as early
 * start, late start, early end and late end; connections as source early, source late,
 * destination early and destination late.
 */
class Dates {
	private LocalDate d1, d2, d3, d4;

	Dates(LocalDate d1, LocalDate d2, LocalDate d3, LocalDate d4) {
		this.d1 = d1;
		this.d2 = d2;
		this.d3 = d3;
		this.d4 = d4;
	}

	public LocalDate getEarlyStartDate() {
		return d1;
	}
	public LocalDate getLateStartDate() {
		return d2;
	}
	public LocalDate getEarlyEndDate() {
		return d3;
	}
	public LocalDate getLateEndDate() {
		return d4;
	}
	public void setEarlyStartDate(LocalDate d) {
		d1 = d;
	}
	public void setLateStartDate(LocalDate d) {
		d2 = d;
	}
	public void setEarlyEndDate(LocalDate d) {
		d3 = d;
	}
	public void setLateEndDate(LocalDate d) {
		d4 = d;
	}

	/** Names of the four slots, in toArray's order, for an event or segment and for a connection. */
	public static final String[] EVENT_LABELS = {"Early start", "Late start", "Early end", "Late end"};
	public static final String[] CONNECTION_LABELS = {"Source early", "Source late", "Destination early", "Destination late"};

	/** The four slots in order, for code that treats them alike. */
	public LocalDate[] toArray() {
		return new LocalDate[] {d1, d2, d3, d4};
	}

	/**
	 * The late end when present, else the early end; an item without an end ends where it
	 * starts (late start, else early start).
	 */
	public LocalDate getRealEndDate() {
		if (d4 != null) return d4;
		if (d3 != null) return d3;
		if (d2 != null) return d2;
		return d1;
	}

	public LocalDate getSrcEarlyDate() {
		return d1;
	}
	public LocalDate getSrcLateDate() {
		return d2;
	}
	public LocalDate getDstEarlyDate() {
		return d3;
	}
	public LocalDate getDstLateDate() {
		return d4;
	}
	public void setSrcEarlyDate(LocalDate d) {
		d1 = d;
	}
	public void setSrcLateDate(LocalDate d) {
		d2 = d;
	}
	public void setDstEarlyDate(LocalDate d) {
		d3 = d;
	}
	public void setDstLateDate(LocalDate d) {
		d4 = d;
	}
}
