package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button with a popup list, used to select between options
 */
public class ItemSelectorBox extends StandardButton {

	private int selectedItemIndex;
	private String[] selectionList;
	private ToolBarIcon.ActionMethod actionMethod;
	
	/**
	 * Constructor for ItemSelectorBox
	 * @param actionMethod called when an item is selected
	 * @param untranslatedList translation keys of the items
	 */
	public ItemSelectorBox(ToolBarIcon.ActionMethod actionMethod, String... untranslatedList){
		// untranslatedList must hold at least one key, or selectionList[0] below throws. The array
		// given is kept as passed, not copied.
		selectionList = new String[untranslatedList.length];
		this.actionMethod = actionMethod;
		int i = 0;
		selectionList = untranslatedList;
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The popup menu exists only after refreshWindowColorsAndLanguage() has run.
				// Before that, getComponentPopupMenu() returns null.
				getComponentPopupMenu().show(ItemSelectorBox.this, 0, 0);
			}
		});
		// Shows the raw key until refreshWindowColorsAndLanguage() translates it.
		setText(selectionList[0]);
	}
	
	/**
	 * Getter method for the selected item index
	 * @return the index of the selected item
	 */
	public int getSelectedIndex(){
		return selectedItemIndex;
	}
	
	/**
	 * Refreshes the ItemSelectorBox
	 */
	public ItemSelectorBox refreshWindowColorsAndLanguage(){
		super.refreshWindowColorsAndLanguage();
		
		setBackground(Theme.getEditBackground());
		
		// The menu is rebuilt on every refresh so the item labels follow the current language. The
		// selected index is kept across refreshes.
		JPopupMenu selectionPopup = new JPopupMenu();
		
		int i = 0;
		for (String s : selectionList) {
			JMenuItem selectionItem = new JMenuItem(Translation.get(selectionList[i]));
			// Each listener captures its own item index. For example, the third item always
			// selects index 2.
			final int selectedItem = i;
			selectionItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					selectedItemIndex = selectedItem;
					setText(Translation.get(selectionList[selectedItemIndex]));
					// The action is always called with 1, whichever item was chosen. Callers read
					// the choice through getSelectedIndex().
					actionMethod.execute(1);
				}
			});			
			selectionPopup.add(selectionItem);
			i++;
		}
		
		setComponentPopupMenu(selectionPopup);
		setText(Translation.get(selectionList[selectedItemIndex]));
		
		return this;
	}
}
