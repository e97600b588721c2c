package dordaNex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONWriter;

/**
 * Holds the rows in display order, so a row's list index is its on-screen position. Editors of
 * events in rows whose index shifts are told through notifyEventEditors.
 */
class RowData {
	private List<Row> rows;

	public RowData() {
		rows = new ArrayList<Row>();
		// A new RowData always starts with one empty row.
		this.insertRow(new Row(), 0);
	}
	public boolean isRowDataEmpty() {

		if ((rows == null) || (rows.size() == 0)) {
			return true;
		}
		return false;
	}

    /**
     * Checks event count only, so rows whose events are all hidden still count as non-empty.
     */
    public boolean isRowDataPlusEmpty() {
            if ((rows == null) || (rows.size() == 0)) {
                    return true;
            } else {
                    for (int i = 0; i < rows.size(); i++) {
                            if (!rows.get(i).isRowEmpty()) {
                                    return false;
                            }
                    }
                    return true;
            }
    }

	
	public int getSize() {
		return rows.size();
	}
	public Row getRowByIndex(int idx) {
		return rows.get(idx);
	}
	public void appendRow(Row r) {
		rows.add(r);
	}

	public void insertRow(Row r, int idx) {
		// Any index at or past the end appends. Rows from idx onwards have shifted down, so they
		// are notified.
		if (  ( ( (idx == 0) && (rows == null) ) || (idx >= rows.size()) )) {
			rows.add(r);
		} else {
			rows.add(idx, r);
		}
		for (int i=idx; i < rows.size(); i++) {
			this.notifyEventEditors(i);
		}
	}

	public boolean addEventToRow(Event ev, int minXGap, int rowIdx) {
		// The event is added only if its early start to real end, widened by minXGap, overlaps
		// nothing in the row. Otherwise the row is left unchanged.
		if (areDatesFreeInRow(ev.getDates().getEarlyStartDate(), ev.getDates().getRealEndDate(), minXGap, rowIdx)) {
			rows.get(rowIdx).getEvents().add(ev);			
			return true;
		}
		return false;
	}
		public void removeEventFromRow(Event ev, int rowIdx) {
			rows.get(rowIdx).removeEvent(ev);
		}
	
	public void removeRow(int idx) {
		rows.remove(idx);
		for (int i=idx; i < rows.size(); i++) {
			// These are the rows that have moved up so have to be notified
			this.notifyEventEditors(i);
		}
	}

	/**
	 * Never returns -1. When no row fits, a new row that is not kept empty is appended and its
	 * index is returned. Rows flagged keepEmpty are always skipped.
	 */
	public int getFirstRowWithFreeDates(Event ev, LocalDate start, LocalDate end, int minXGap) {
		// Note if ev != null then the start & end dates are free in that row if they are free ignoring any dates of that event.
		// This allows event to be dragged or resized upwards out of their current row.
		for (int i=0; i < rows.size(); i++) {
			if (ev == null) {
				// start & end are free or not in this row
				if ((!rows.get(i).getKeepRowEmpty()) && (this.areDatesFreeInRow(start, end, minXGap, i))) {
					return i;
				}
			} else {
				// ev's start & end are free or not in this row
				if ((!rows.get(i).getKeepRowEmpty()) && (this.areEvDatesFreeInRow(ev, start, end, minXGap, i))) {
					return i;
				}
			}
		}
		// We found no free row - add a new row and return it
		rows.add(new Row());
		return rows.size() - 1;
	}

	public int getRowOfEvent(Event ev) {
		Row tmpRow;
		// The events are stored in rows.
		for (int i = 0; i < rows.size(); i++) {
			tmpRow = rows.get(i);
			// Are events the same object
			for (int j = 0; j < tmpRow.getNumberOfEvents(); j++) {
				// Matches by identity, and returns -1 when the event is in no row.
				if (tmpRow.getEventByIndex(j) == ev) {
					return i;
				}
			}
		}
		return -1;
	}

	public void sortRows() {
		// Sort the rows by their events' earliest dates

		if (rows != null) {
			// Collections.sort is stable, so rows with equal earliest dates, including all empty
			// rows, keep their relative order.
			Collections.sort(rows, (a,b) -> a.getEarliestDate().compareTo(b.getEarliestDate()));
		}
		// All rows might have changed, so notify them all.
		for (int i = 0; i < rows.size(); i++) {
			this.notifyEventEditors(i);
		}
	}
	
	public int moveUp(int idx) {
		Row tmpRow = rows.get(idx);
		int newIdx = idx - 1;
		int chgIdx = newIdx;
		// Moving the top row up wraps it to the bottom, and every row is then notified. With 4
		// rows, index 0 moves to index 3.
		if (newIdx < 0) {
			newIdx = rows.size() - 1;
			chgIdx = 0;
		}
		rows.remove(idx);
		rows.add(newIdx,tmpRow);
		for (int i = chgIdx; i < rows.size(); i++) {
			// These are the rows that have moved so have to be notified
			this.notifyEventEditors(i);
		}
		return newIdx;
	}

	public int moveDown(int idx) {
		Row tmpRow = rows.get(idx);
		int newIdx = idx + 1;
		int chgIdx = idx;
		// Moving the bottom row down wraps it to the top, and every row is then notified.
		if (newIdx > rows.size()-1) {
			newIdx = 0;
			chgIdx = 0;
		}
		rows.remove(idx);
		rows.add(newIdx,tmpRow);
		for (int i = chgIdx; i < rows.size(); i++) {
			// These are the rows that have moved so have to be notified
			this.notifyEventEditors(i);
		}
		return newIdx;
	}

	private boolean areDatesFreeInRow(LocalDate startIn, LocalDate endIn, int daysMinXGap, int rowIdx) {
		Row ourRow = rows.get(rowIdx);
		// The gap widens the span on both sides. With a start of day 10, a gap of 3 and an end of
		// day 20, the checked span is day 8 to day 23. With no end, it is day 8 to day 11.
		LocalDate start = startIn.minusDays((daysMinXGap - 1)); 
		LocalDate end = endIn;
		if (end == null) {
			end = start;
		}
		end = end.plusDays(daysMinXGap); 
		Event tmpEv;

		for (int i = 0; i < ourRow.getNumberOfEvents(); i++) {
			tmpEv = ourRow.getEventByIndex(i);
			// A clash occurs when either widened endpoint falls inside an existing event, or when
			// the widened span encloses an existing event.
			if ( ( dateIsOnOrBetween(start, tmpEv.getDates().getEarlyStartDate(), tmpEv.getDates().getRealEndDate()) ) ||
					( dateIsOnOrBetween(end, tmpEv.getDates().getEarlyStartDate(), tmpEv.getDates().getRealEndDate()) ) ||
					( ( start.isBefore(tmpEv.getDates().getEarlyStartDate()) && end.isAfter(tmpEv.getDates().getRealEndDate()) ) ) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same test as areDatesFreeInRow, but the event itself is ignored by identity, so it can stay
	 * in or move within its own row. Rows kept empty always report no free dates.
	 */
	public boolean areEvDatesFreeInRow(Event event, LocalDate startIn, LocalDate endIn, int daysMinXGap, int rowIdx) {
		Row ourRow = rows.get(rowIdx);

		if (ourRow.getKeepRowEmpty()) {
			// A row kept empty never has free dates.
			return false;
		}

		LocalDate start = startIn.minusDays((daysMinXGap - 1)); 
		LocalDate end = endIn;
		if (end == null) {
			end = start;
		}
		end = end.plusDays(daysMinXGap); 
		Event tmpEv; 

		for (int i = 0; i < ourRow.getNumberOfEvents(); i++) {
			tmpEv = ourRow.getEventByIndex(i);
			if (tmpEv != event) {
				if ( ( dateIsOnOrBetween(start, tmpEv.getDates().getEarlyStartDate(), tmpEv.getDates().getRealEndDate()) ) ||
						( dateIsOnOrBetween(end, tmpEv.getDates().getEarlyStartDate(), tmpEv.getDates().getRealEndDate()) ) ||
						( ( start.isBefore(tmpEv.getDates().getEarlyStartDate()) && end.isAfter(tmpEv.getDates().getRealEndDate()) ) ) ) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Both ends are inclusive.
	 */
	private boolean dateIsOnOrBetween(LocalDate date, LocalDate start, LocalDate end) {
		if ( ((date.isAfter(start) || date.equals(start))) && (date.isBefore(end) || date.equals(end))) {
			return true;
		}
		return false;
	}


	/**
	 * Only timeline and general-event editors are told. Their editors are cast to EventEditor.
	 */
	private void notifyEventEditors(int row) {
		Row aRow;
		aRow = getRowByIndex(row);
		Event tmpEv;
		EventEditor evEd;
		
		for (int i=0; i < aRow.getNumberOfEvents(); i++) {
			tmpEv = aRow.getEventByIndex(i);
			// The row has changed ...
			if ((tmpEv.getEventType().equals(CommonData.EventType.TIMELINE) ) || (tmpEv.getEventType().equals(CommonData.EventType.GENERAL_EVENT))) {
				if (tmpEv.getEditor() != null) {
					evEd = (EventEditor) tmpEv.getEditor();
					evEd.setRowChanges();
				}
			}
		}
	}

	public void toJSON(JSONWriter writer) {
		// Add JSON of rows to writer.
		writer.key("rows").array();
		for (int i = 0; i < getSize(); i++) {
			// Values are written as strings, and rowIndex is 0-based.
			writer.object().
				key("rowIndex").value(String.valueOf(i)).
				key("keepEmpty").value(String.valueOf(getRowByIndex(i).getKeepRowEmpty()));
			writer.endObject();
		}
		writer.endArray();
		return;		
	}
}
