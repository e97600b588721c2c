package dordaNex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * A modal dialog that edits a list of links: add, change and remove the text and URL of each.
 * <p>
 * The constructor shows the dialog and returns when it closes. The edits are made on a working
 * copy; OK writes them into the list passed in, Cancel or closing the window leaves that list
 * as it was and getResult() gives "Cancel".
 */
class LinkEditor extends JDialog {
	private static final long serialVersionUID = 1L;
	private String result = "Cancel";
	private ArrayList<Link> workLinks;
	private DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Text", "URL"}, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable linksTable = new JTable(tableModel);
	private JTextField textField = new JTextField(40);
	private JTextField urlField = new JTextField(40);

	/**
	 * Builds and shows the dialog; it blocks until the dialog closes.
	 *
	 * @param owner the editor window
	 * @param links the links to edit, changed in place on OK
	 */
	LinkEditor(JFrame owner, ArrayList<Link> links) {
		super(owner, "Links", true);
		workLinks = new ArrayList<Link>(links);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		linksTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Selecting a link puts it in the fields to be changed.
		linksTable.getSelectionModel().addListSelectionListener(e -> {
			int row = linksTable.getSelectedRow();
			if (row >= 0) {
				textField.setText(workLinks.get(row).getText());
				urlField.setText(workLinks.get(row).getURL());
			}
		});
		JScrollPane tableScroll = new JScrollPane(linksTable);
		tableScroll.setPreferredSize(new Dimension(600, 150));

		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		textPanel.add(new JLabel("Text: "));
		textField.setToolTipText("The text shown for the link");
		textPanel.add(textField);
		JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		urlPanel.add(new JLabel("URL: "));
		urlField.setToolTipText("The address the link opens, e.g. https://example.org/page");
		urlPanel.add(urlField);

		JButton addButton = new JButton("Add");
		addButton.setToolTipText("Add a link with this text and URL");
		addButton.addActionListener(e -> {
			workLinks.add(new Link(urlField.getText(), textField.getText()));
			refreshTable(workLinks.size() - 1);
		});
		JButton changeButton = new JButton("Change");
		changeButton.setToolTipText("Give the selected link this text and URL");
		changeButton.addActionListener(e -> {
			int row = linksTable.getSelectedRow();
			if (row >= 0) {
				workLinks.set(row, new Link(urlField.getText(), textField.getText()));
				refreshTable(row);
			}
		});
		JButton removeButton = new JButton("Remove");
		removeButton.setToolTipText("Remove the selected link");
		removeButton.addActionListener(e -> {
			int row = linksTable.getSelectedRow();
			if (row >= 0) {
				workLinks.remove(row);
				refreshTable(-1);
			}
		});
		JPanel editPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		editPanel.add(addButton);
		editPanel.add(changeButton);
		editPanel.add(removeButton);

		JButton okButton = new JButton("OK");
		okButton.setToolTipText("Keep these links");
		okButton.addActionListener(e -> {
			links.clear();
			links.addAll(workLinks);
			result = "OK";
			dispose();
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setToolTipText("Leave the links as they were");
		cancelButton.addActionListener(e -> dispose());
		JPanel okPanel = new JPanel();
		okPanel.add(okButton);
		okPanel.add(cancelButton);

		Box mainBox = Box.createVerticalBox();
		mainBox.add(tableScroll);
		mainBox.add(textPanel);
		mainBox.add(urlPanel);
		mainBox.add(editPanel);
		setLayout(new BorderLayout());
		add(mainBox, BorderLayout.CENTER);
		add(okPanel, BorderLayout.PAGE_END);
		refreshTable(-1);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/** Fills the table from the working list and selects that row (none if -1). */
	private void refreshTable(int select) {
		tableModel.setRowCount(0);
		for (Link l : workLinks) {
			tableModel.addRow(new Object[] {l.getText(), l.getURL()});
		}
		if (select >= 0) {
			linksTable.setRowSelectionInterval(select, select);
		}
	}

	/** "OK" after OK, else the literal "Cancel". */
	public String getResult() {
		return result;
	}
}
