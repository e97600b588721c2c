package dordaNex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.json.JSONWriter;

/** 
 * Create an output file. This leaf class takes output data and formats it for disk as JSON.
 *
 */
class OutputFile {
	
	/**
	 *  The JSON output buffer.
	 */
	private static BufferedWriter jsonBuffer = null;
	
	/**
	 * Constructor is do nothing.
	 */
	public OutputFile() {}
	
	/**
	 * Open the file buffer for writing
	 * @param jsonFile
	 * @param mainGUI
	 * @return true if opened for write
	 */
	public boolean OpenFileForWrite(File jsonFile, CDgui mainGUI){
		try {
			// FileWriter creates or truncates the file. This replaces the shared static buffer
			// used by writeJSONdata, after closing the one that CreateOutFile may have opened.
			if (jsonBuffer != null) {
				jsonBuffer.close();
			}
			FileWriter jsonWriter = new FileWriter(jsonFile);
			jsonBuffer = new BufferedWriter(jsonWriter);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception opening file for write");
			return false;
		} 
		return true;
	}
	
	
	/**
	 * Create a file for output 
	 * @param outFile
	 * @param mainGUI
	 * @return true if the file was created and opened for write
	 */
	public static boolean CreateOutFile(File outFile, CDgui mainGUI) {
		try{
			// Both open methods set the same static buffer. One must succeed before writeJSONdata
			// runs.
			if (outFile.exists() == false) {
				outFile.createNewFile();
			} 
			FileWriter jsonWriter = new FileWriter(outFile);
			jsonBuffer = new BufferedWriter(jsonWriter);
		} catch (IOException e) {
				JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception creating output file");
				return false;
		}
		return true;
	}
	
	/** 
	 * Write the data to the file in the current format. Dispatch to individual routines for 
	 * the special objects.
	 * @param eventDataIn
	 * @param connectionDataIn
	 * @param mainGUI
	 * @return true on success
	 */
	public boolean writeJSONdata(EventData eventDataIn, ConnectionData connectionDataIn, CDgui mainGUI) {
		String saveAs = "All data";
		if (mainGUI.getFilterSaveAs()) {
			// A filtered save requires an active filter.
			saveAs = "Filter " + mainGUI.getFilterEditor().getActiveFilter().getName();
		} 
		
		JSONWriter cdJSONWriter = new JSONWriter(jsonBuffer);
		// The buffer is a resource of this try, so it is closed even when a write step or the flush
		// fails.
		try (BufferedWriter closedBuffer = jsonBuffer) {
			// The output is {"CDdata": {...}}. The two endObject calls at the end close these two
			// levels.
			cdJSONWriter.object().key("CDdata"); // The root key -- an object
			cdJSONWriter.object(); // The root object 
			// The timestamp reads as "yyyy-MM-dd HH:mm:ss with <name> version <version>".
			cdJSONWriter.key("programVersion").object().key("version")
			.value(mainGUI.getProgramMajorVersion()).key("timestamp").
			value((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + 
					" with " + mainGUI.getProgramName() + " version " + mainGUI.getProgramVersion()).
			key("filter").value(saveAs);
			cdJSONWriter.endObject();

			// Write preferences at top level. Do not write if creating a filtered save. 
			if (mainGUI.getPreferences().getSavePrefsChoice()) {
				if (mainGUI.getFilterSaveAs() == false) {
					mainGUI.getPreferences().toJSON(cdJSONWriter);
				} 
			}
		
			// Write the introduction hash as a sub-hash of root.
			// Also do not write if creating a filtered save. 
			if (mainGUI.getFilterSaveAs() == false) {
				cdJSONWriter.key("intro").object().key("introduction").value(mainGUI.getIntroText()).key("techDetails").value(mainGUI.getTechText());
				cdJSONWriter.endObject();
			}
		
			// Write the events and connections
			eventDataIn.writeEventsToJSON(cdJSONWriter, mainGUI);
			connectionDataIn.toJSON(cdJSONWriter, mainGUI);
		
			// Write out the row data if NOT a filtered save
			if (mainGUI.getFilterSaveAs() == false) {
				mainGUI.getRowData().toJSON(cdJSONWriter);
			}
		
			// Write the saved filters and HTMLDialog if not filtered too.
			if (mainGUI.getFilterSaveAs() == false) {
				// Save the stored filters -- if any
				SavedFilterData ourFilters = mainGUI.getSavedFilterData();
				// The "filters" key is omitted entirely when none are stored, so readers must allow
				// its absence.
				if (ourFilters != null && ourFilters.getNumFilters() > 0) {
					cdJSONWriter.key("filters").array();
					for (int i = 0; i < ourFilters.getNumFilters(); i++) {
						Filter tmpFilter = ourFilters.getSavedFilterByIndex(i);
						tmpFilter.toJSON(cdJSONWriter);
					}
					cdJSONWriter.endArray();
				}
			
				// Now the HTML dialogs -- if any
				mainGUI.getHTMLDialog().toJSON(cdJSONWriter);
			}
		
			// Close the root objects
			cdJSONWriter.endObject();
			// JSONWriter rejects unbalanced object and array calls, so every section above must close
			// what it opens.
			cdJSONWriter.endObject();
		
			// Flush before the try closes the file, so buffered JSON reaches it.
			jsonBuffer.flush();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Output File: IO Exception closing JSON file");
			return false;
		}
		// Report the result
		if (mainGUI.getFilterSaveAs() == false) {
			JOptionPane.showMessageDialog(mainGUI, "Output File: Data written to file");
		} else {
			JOptionPane.showMessageDialog(mainGUI, "Output File: FILTERED DATA ONLY written to file");
		}
		
		// Mark the file as saved.
		mainGUI.setFileSaved(true);
		
		return true;
	}

}
