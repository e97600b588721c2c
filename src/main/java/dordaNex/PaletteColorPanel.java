package dordaNex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Chooses one colour of the palette: a table of the palette entries, a swatch and the name of
 * each, with a single selection.
 * <p>
 * The selected name is kept apart from the table, so a name that is not in the palette (e.g. an
 * imported colour) keeps being returned until the user picks another one, and the item's colour
 * is not silently changed.
 */
class PaletteColorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private Palette ourPalette;
	private String selectedName;
	private DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Colour", "Name"}, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable paletteTable = new JTable(tableModel);

	/**
	 * @param palette           the palette to choose from
	 * @param selectedColorName the name selected at first
	 */
	PaletteColorPanel(Palette palette, String selectedColorName) {
		super(new FlowLayout(FlowLayout.LEFT));
		setBorder(new TitledBorder(new LineBorder(Color.lightGray, 3), "Colour", TitledBorder.LEFT,
				TitledBorder.TOP));
		paletteTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		paletteTable.setToolTipText("Select the colour of this item");
		// The first column shows the colour itself as a swatch.
		paletteTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
				setBackground((Color) value);
				return this;
			}
		});
		// A cleared selection (while the table is rebuilt) keeps the name chosen before.
		paletteTable.getSelectionModel().addListSelectionListener(e -> {
			int row = paletteTable.getSelectedRow();
			if (row >= 0) {
				selectedName = (String) tableModel.getValueAt(row, 1);
			}
		});
		JScrollPane tableScroll = new JScrollPane(paletteTable);
		tableScroll.setPreferredSize(new Dimension(220, 8 * paletteTable.getRowHeight() + 24));
		add(tableScroll);
		updatePaletteTable(palette, true, selectedColorName);
	}

	/**
	 * The selected palette entry, never null: a name that is not in the palette gives an entry of
	 * that name with the default colour.
	 */
	public PaletteColor getSelectedPaletteColor() {
		PaletteColor pc = ourPalette.getPaletteColorByName(selectedName);
		return pc != null ? pc : new PaletteColor(selectedName, ourPalette.getColorByName(selectedName));
	}

	public String getSelectedColorName() {
		return selectedName;
	}

	/**
	 * Rebuilds the table from the palette, which may have been edited meanwhile.
	 *
	 * @param palette   the palette to show
	 * @param reselect  true to select colorName, false to keep the previous choice
	 * @param colorName the name to select
	 */
	public void updatePaletteTable(Palette palette, boolean reselect, String colorName) {
		ourPalette = palette;
		String keep = reselect ? colorName : selectedName;
		tableModel.setRowCount(0);
		for (int i = 0; i < palette.getSize(); i++) {
			String name = palette.getColorName(i);
			tableModel.addRow(new Object[] {palette.getColorByName(name), name});
			if (name.equals(keep)) {
				paletteTable.setRowSelectionInterval(i, i);
			}
		}
		selectedName = keep;
	}
}
