/*
 * Builds the list of eligible indicator descriptors once, into the sorted entries, when the dialog
 * is constructed. Each change to the search text runs filter(), which rebuilds the visible list
 * model from entries and selects the first match. The arrow keys in the field, a double-click, and
 * the OK, Cancel and Escape actions all work on that list. Once the dialog closes, the caller
 * reads the choice with getSelectedIndicator.
 */
package com.miratra.chart.gui.config;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.menu.IndicatorsMenu;
import com.miratra.gui.utils.NLS;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Finds an indicator by name: the list shows the indicators that fit the preferred parent of the
 * chart component and whose long or short name contains the typed text. OK (modal result 1)
 * returns the selected one through getSelectedIndicator.
 */
public class FindIndicatorDialog extends AbstractDialog {
	private JTextField searchField = new JTextField();
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	/**
	 * The full sorted set of eligible indicators; filter() only reads it and rebuilds listModel
	 * from it.
	 */
	private List<Entry> entries = new ArrayList<Entry>();

	public FindIndicatorDialog(Frame owner, ChartComponent chartComponent, String title) {
		super(owner, (Component) chartComponent);
		init(chartComponent, title);
	}

	public FindIndicatorDialog(Dialog owner, ChartComponent chartComponent, String title) {
		super(owner, (Component) chartComponent);
		init(chartComponent, title);
	}

	private void init(ChartComponent chartComponent, String title) {
		setTitle(title);
		// Must run before the filter() call at the end of init, or the list would start empty.
		collectIndicators(chartComponent);

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(15);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click acts like OK, but only when something is selected; a click in an
				// empty list does nothing.
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					setModalResult(1);
				}
			}
		});
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				filter();
			}

			public void removeUpdate(DocumentEvent e) {
				filter();
			}

			public void changedUpdate(DocumentEvent e) {
				filter();
			}
		});
		// Up and down in the search field move the selection in the list.
		searchField.registerKeyboardAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveSelection(-1);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		searchField.registerKeyboardAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveSelection(1);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		content.add(searchField, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(320, 280));
		content.add(scrollPane, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(new AbstractAction(NLS.getNLS("Ok")) {
			public void actionPerformed(ActionEvent e) {
				// Without a selection, OK neither closes the dialog nor sets a result, so result 1
				// always comes with an indicator. As the default button, it also handles Enter
				// typed in the search field.
				if (list.getSelectedValue() != null) {
					setModalResult(1);
				}
			}
		});
		buttons.add(ok);
		buttons.add(new JButton(new AbstractAction(NLS.getNLS("Cancel")) {
			public void actionPerformed(ActionEvent e) {
				setModalResult(2);
			}
		}));
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		getRootPane().setDefaultButton(ok);
		getRootPane().registerKeyboardAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setModalResult(2);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The search text is empty here, and indexOf("") is 0 for every name, so all entries show
		// and the first is selected.
		filter();
	}

	/**
	 * The same choice as the indicators menu: grouped indicators (not tools) whose type fits the
	 * preferred parent, root-only ones only on the root component; sorted by name.
	 */
	private void collectIndicators(ChartComponent chartComponent) {
		ChartMultiPaintObject parent = IndicatorAction.getPreferredParent(chartComponent);
		// Each kind of parent sets its own bit, and a parent of both kinds gets 0x0003. A
		// descriptor is kept when its type shares at least one bit with this mask.
		int neededType = 0;
		if (parent instanceof ChartTrendObject)
			neededType |= 0x0002;
		if (parent instanceof Trend)
			neededType |= 0x0001;
		ChartObjectDescriptor[] descriptors = ChartControllerManager.getDescriptorsByTypes(IndicatorsMenu.INDICATORS_TYPES);
		for (int i = 0; i < descriptors.length; i++) {
			int type = descriptors[i].getType();
			String group = descriptors[i].getGroup();
			// && binds tighter than ||, so the root-only test is one term: an entry is skipped for
			// a missing mask bit, for root-only on a non-root component, for a null group, or for
			// the Tools group.
			if ((type & neededType) == 0 || !chartComponent.isRoot() && (type & 0x8000) != 0 || group == null
					|| group.equals("Tools"))
				continue;
			entries.add(new Entry(descriptors[i]));
		}
		// The sort ignores case and uses the combined display name, and filter() keeps that order
		// in the list.
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry o1, Entry o2) {
				return o1.toString().compareToIgnoreCase(o2.toString());
			}
		});
	}

	private void filter() {
		// Matching is a case-insensitive substring search over both names, so typing either name
		// finds the entry.
		String text = searchField.getText().trim().toLowerCase();
		// Clearing the model drops the selection, so the first match is selected again below.
		listModel.clear();
		for (Entry entry : entries) {
			if (entry.toString().toLowerCase().indexOf(text) >= 0) {
				listModel.addElement(entry);
			}
		}
		if (!listModel.isEmpty()) {
			list.setSelectedIndex(0);
		}
	}

	private void moveSelection(int delta) {
		// The new index is clamped to the list. With 5 items and item 4 selected, +1 stays at 4.
		// With no selection (-1), either key goes to 0. With an empty list the result is 0, and
		// the check below skips it.
		int index = Math.max(0, Math.min(listModel.getSize() - 1, list.getSelectedIndex() + delta));
		if (index < listModel.getSize()) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	/**
	 * The chosen indicator, or null when none is selected.
	 */
	public ChartObjectDescriptor getSelectedIndicator() {
		Entry entry = (Entry) list.getSelectedValue();
		return entry == null ? null : entry.descriptor;
	}

	private static class Entry {
		ChartObjectDescriptor descriptor;
		String name;

		Entry(ChartObjectDescriptor descriptor) {
			this.descriptor = descriptor;
			// The combined string serves as the shown text, the sort key and the search text.
			this.name = descriptor.getName(false) + " (" + descriptor.getName(true) + ")";
		}

		public String toString() {
			return name;
		}
	}
}
