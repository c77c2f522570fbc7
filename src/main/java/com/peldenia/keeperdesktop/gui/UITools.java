/*
 * Layout, sizing and widget helpers that the Swing screens share, together with a few shared
 * colours and size constants. Most helpers wrap components in horizontal or vertical Boxes padded
 * with glue, struts and rigid areas. Pixel values pass through dimension(), createBorder() or
 * similar code, which multiply them by Global.getScaling() and truncate to int, so callers pass
 * unscaled sizes. There are also helpers for byte-count text, translated HTML labels, a
 * cut/copy/paste popup menu, and checks for visible dialogs and focus.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.files.threads.Worker;
import com.peldenia.keeperdesktop.gui.fields.InputFieldSelectionBox;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import org.jsoup.helper.StringUtil;

public class UITools {

	/**
	 * Semi-transparent white, with alpha 200 out of 255.
	 */
	public static final Color BACKGROUNDCOLOR = new Color(255, 255, 255, 200);
	
	/**
	 * Black at alpha 125, so about half of what lies behind it shows through.
	 */
	public static final Color FIELDBACKGROUNDCOLOR = new Color(0, 0, 0, 125);
	public static final Color FOREGROUNDCOLOR = new Color(255, 255, 255);
	public static final Color OVERLAYCOLOR = new Color(192, 192, 192);
	public static final int STARNDARDINPUTHEIGHT = 42;

	public static final int STANDARDHEIGHT = 36;
	public static final int REDUCEDHEIGHT = 30;
	public static final int STANDARDWIDTH = 100;	
	
	public static final int LABLESEPERATION = 5;
	
	public static final int VERTICALSCROLLSPEED = 20;
	public static final int HORIZONTALSCROLLSPEED = 20;
	
	/**
	 * Glue on both sides splits the spare width evenly, which keeps the content centred
	 * horizontally.
	 */
	public static Box hcenter(JComponent content)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());
		hbox.add(content);
		hbox.add(Box.createHorizontalGlue());
		return hbox;		
	}
	public static Box left(JComponent content)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(content);
		hbox.add(Box.createHorizontalGlue());
		return hbox;		
	}
	
	/**
	 * The rigid area is 1 unit wide and height units tall, and it fixes the row's height. The
	 * content's maximum size lets it stretch sideways but caps it at that height. Both sizes are
	 * scaled.
	 */
	public static Component left(Component content, int height)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(content);
		hbox.add(UITools.createRigid(1, height));
		hbox.add(Box.createHorizontalGlue());
		content.setMaximumSize(UITools.dimension(999999, height));
		return hbox;	
	}
	
	/**
	 * Components are added in argument order, and trailing glue packs them to the left. An empty
	 * call returns a box that holds only glue.
	 */
	public static Component allLeft(Component... content)
	{
		Box hbox = Box.createHorizontalBox();

		for(Component field : content)
		{
			hbox.add(field);
		}
		
		hbox.add(Box.createHorizontalGlue());
		return hbox;	
	}
	
	public static Box box(JComponent content)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(content);
		return hbox;		
	}
	public static Box right(JComponent content)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());
		hbox.add(content);
		return hbox;		
	}
	
	public static Box right(JComponent content, int height)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());
		hbox.add(content);
		// setHeight scales the height and lets the box stretch horizontally up to a scaled width
		// of 999999.
		UITools.setHeight(hbox, height);
		return hbox;		
	}
	public static Box vcenter(JComponent content)
	{
		Box hbox = Box.createVerticalBox();
		hbox.add(Box.createVerticalGlue());
		hbox.add(content);
		hbox.add(Box.createVerticalGlue());
		return hbox;		
	}	
	
	public static void setSize(JComponent component, Dimension dim)
	{
		component.setMaximumSize(dim);
		component.setMinimumSize(dim);
		component.setPreferredSize(dim);		
	}

	/**
	 * Scales once, then hands over to the overload above, which applies the exact size unchanged.
	 * For example, 220x30 at scaling 1.5 becomes a fixed 330x45.
	 */
	public static void setSize(JComponent component, int width, int height)
	{
		setSize(component, new Dimension((int)(width * Global.getScaling()), (int)(height * Global.getScaling())));
	}
	
	public static void setMinSize(JComponent component, int width, int height)
	{
		component.setMinimumSize(new Dimension((int)(width * Global.getScaling()), (int)(height * Global.getScaling())));
	}
	// with zoom
	public static void setSizePanels(JDialog component) {
		// A fixed base dialog size of 620x424, scaled; at scaling 1.5 it becomes 930x636.
		component.setSize((int)(620f * Global.getScaling()),(int)(424f * Global.getScaling()));
	}

	public static JPanel getVerticalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBackground(null);
		// Not opaque, so the parent's background shows through the panel.
		panel.setOpaque(false);
		return panel;
	}	
	public static JPanel getPopUpPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// A scaled 40-unit empty margin on all sides, inside a white opaque panel.
		panel.setBorder(UITools.createBorder(40, 40, 40, 40));
		panel.setBackground(Color.WHITE);
		return panel;
	}

	public static JPanel getHorizontalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		return panel;
	}
	
	public static void addHLine(JComponent panel, JComponent label, JComponent value, int verticalSpacing, int minWidthOfLabel)
	{
		addHLine(panel, label, value, verticalSpacing,minWidthOfLabel,0);
		
	}	
			
	/**
	 * Adds one label/value row to panel, plus an optional gap below it. The label gets a fixed
	 * minimum and preferred width, so labels stacked in one panel line up as a column.
	 */
	public static void addHLine(JComponent panel, JComponent label, JComponent value, int verticalSpacing, int minWidthOfLabel, int valueHorizontalAdjust)
	{
		// Compound assignment truncates the scaled value back to int. For example, 12 at scaling
		// 1.5 becomes 18, and 1 at scaling 0.5 becomes 0. Both values are already scaled here, so
		// the Dimensions built from them below are not scaled again.
		verticalSpacing *= Global.getScaling();
		minWidthOfLabel *= Global.getScaling();
		
		Box labeldBox = Box.createHorizontalBox();
		labeldBox.add(label);
		label.setMinimumSize(new Dimension(minWidthOfLabel, (int)(10 * Global.getScaling())));
		label.setPreferredSize(new Dimension(minWidthOfLabel, (int)(10 * Global.getScaling())));
		
		Box valueBox = Box.createHorizontalBox();
		// The value starts 10 + valueHorizontalAdjust units after the label, scaled by
		// createHorizontalStrut; a negative adjust narrows the gap.
		valueBox.add(UITools.createHorizontalStrut(10 + valueHorizontalAdjust)); 
		valueBox.add(value);
		valueBox.add(Box.createHorizontalGlue());
		
		Box hbox = Box.createHorizontalBox();
		hbox.add(labeldBox);
		hbox.add(valueBox);
		
		panel.add(hbox);
		
		// The gap is added only when the scaled spacing is still positive after truncation.
		if(verticalSpacing > 0) {
			panel.add(Box.createRigidArea(new Dimension((int)(1 * Global.getScaling()), verticalSpacing)));
		}
	}	
	
	/**
	 * Minimum width 0 and a very large maximum width let BoxLayout stretch the component sideways,
	 * while all three sizes pin it to the scaled height.
	 */
	public static void setHeight(Component component, int height, int preferredWidth)
	{
		component.setMinimumSize(UITools.dimension(0, height));
		component.setPreferredSize(UITools.dimension(preferredWidth, height));
		component.setMaximumSize(UITools.dimension(999999, height));
	}

	public static void setHeight(Component component, int height)
	{
		component.setMinimumSize(UITools.dimension(0, height));
		component.setMaximumSize(UITools.dimension(999999, height));
	}
	
	
	public static JLabel getBlankLabel() {
		JLabel tmp = newJLabel(" ");
		tmp.setOpaque(false);
		return tmp;
	}
	
	
	/**
	 * Translates the label and, if given, the tooltip; a null tooltip leaves none. The button is
	 * then fixed at a scaled 220 by REDUCEDHEIGHT.
	 */
	public static StandardButton getStandardLongButton(String untranslatedLabel, String untranslatedToolTip)
	{
		StandardButton result = new StandardButton(true);
		result.setText(Translation.get(untranslatedLabel));
		if(untranslatedToolTip != null) {
			result.setToolTipText(Translation.get(untranslatedToolTip));
		}
		setSize(result, 220, REDUCEDHEIGHT);		
		return result;
	}
	public static StandardButton getStandardLongButton(String untranslatedLabel, String untranslatedToolTip, ActionListener al)
	{
		// The untranslated strings and listener go to the constructor, and
		// refreshWindowColorsAndLanguage is called before sizing, instead of Translation being
		// used here.
		StandardButton result = new StandardButton(true,untranslatedLabel,untranslatedToolTip,al);
		result.refreshWindowColorsAndLanguage();
		setSize(result, 220, REDUCEDHEIGHT);		
		return result;
	}
	
	public static Box leftRightBox( JComponent left ,JComponent right, int leftMargin,int rightMargin, int middleMargin) {
		Box hBox = Box.createHorizontalBox();
		hBox.add(UITools.createHorizontalStrut(leftMargin));
		hBox.add(left);
		// The glue sits before the middle strut, so right is pushed to the far edge, and
		// middleMargin still guarantees a minimum gap when space is tight.
		hBox.add(Box.createHorizontalGlue());
		hBox.add(UITools.createHorizontalStrut(middleMargin));
		hBox.add(right);
		hBox.add(UITools.createHorizontalStrut(rightMargin));
		return hBox;
	}
	
	public static Box centerComponents(int seperation, JComponent... components)
	{
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());
		
		for(int i = 0; i < components.length; i++)
		{
			hbox.add(components[i]);
			
			// Struts go only between components, so n components get n-1 gaps; for example, 3
			// components get 2.
			if (i < components.length - 1)
			{
				hbox.add(UITools.createHorizontalStrut(seperation));
			}
		}
		
		hbox.add(Box.createHorizontalGlue());
		
		return hbox;
	}
	
	public static Box center(JComponent component)
	{
		// Horizontal glue inside vertical glue centres the component on both axes.
		Box vBox = vcenter(hcenter(component));
		
		return vBox;
	}
	
	/**
	 * Divides by 1024 until the value drops below 1024, stopping at TB; anything of 1024 TB or
	 * more stays in TB. For example, 1536 gives "1.5 KB" and 1048576 gives "1 MB". Values below
	 * 1024, including negative ones, use the translated bytes unit.
	 */
	public static String summarizeByteCount(double size) {
	    if (size < 1024) {
	        return getLabel(size, Translation.get("files_bytes"));
	    }
	    size /= 1024;

	    if (size < 1024) {
	        return getLabel(size, "KB");
	    }
	    size /= 1024;

	    if (size < 1024) {
	        return getLabel(size, "MB");
	    }
	    size /= 1024;

	    if (size < 1024) {
	        return getLabel(size, "GB");
	    }
	    size /= 1024;

	    return getLabel(size, "TB");
	}
	
	
	private static String getLabel(double bytes, String unit) {
		StringBuilder sb = new StringBuilder();
		// "#.##" prints at most two decimals and drops trailing zeros, so 1.50 prints as 1.5. The
		// decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		sb.append(df.format(bytes));
		sb.append(" ");
		sb.append(unit);
		return sb.toString();
	}
	
	public static Component createHorizontalStrut(int size) {
		// The strut is 1 unit tall, so it adds width without forcing any real height.
		return Box.createRigidArea(UITools.dimension(size, 1));
    }

	// with zoom
	public static Dimension dimension(int width, int height)
	{
		return new Dimension((int)(width * Global.getScaling()), (int)(height * Global.getScaling()));
	}

	// with zoom
	public static Border createBorder(int top,int left,int bottom,int right) {
		return BorderFactory.createEmptyBorder((int)(top * Global.getScaling()), (int)(left * Global.getScaling()),(int)(bottom * Global.getScaling()), (int)(right * Global.getScaling()));
	}


	public static Component createVerticalStrut(int size)
	{
		return Box.createRigidArea(dimension(1, size));
	}

	// with zoom
	public static void drawString(Graphics2D g2, String title, int x, int y){
		g2.drawString(title,(int)(x * Global.getScaling()),(int)(y * Global.getScaling()));
	}
	
	public static Component createRigid(int width, int height)
	{
		return Box.createRigidArea(dimension(width, height));
	}
	
	/**
	 * The text is set after the font, on a label that newJLabel() has already given the default
	 * font.
	 */
	public static JLabel newJLabel(String s) {
		JLabel tmp = newJLabel();
		tmp.setFont(Fonts.getDEFAULT());
		tmp.setText(s);
		return tmp;
	}
	
	public static JLabel newJLabel(Icon i) {
		JLabel tmp = newJLabel();
		tmp.setFont(Fonts.getDEFAULT());
		tmp.setIcon(i);
		return tmp;
	}
	
	public static JLabel newJLabel() {
		JLabel tmp = new JLabel();
		tmp.setFont(Fonts.getDEFAULT());
		return tmp;
	}

	/**
	 * Read-only text that wraps at word boundaries. The width is a column count, not pixels, and
	 * it sets the preferred width.
	 */
	public static JTextArea newJText(String s, int width){
		JTextArea msg = new JTextArea(s);
		msg.setFont(Fonts.getDEFAULT());
		msg.setWrapStyleWord(true);
		msg.setLineWrap(true);
		msg.setEditable(false);
		msg.setColumns(width);
		return msg;
	}
	
	public static JSlider newJSlider()
	{
		JSlider tmp = new JSlider();
		tmp.setFont(Fonts.getDEFAULT());
		return tmp;
	}
	
	public static void setWidth(Component c, int width) {
		// Minimum height 0 and a scaled maximum height of 1000 leave the height free while pinning
		// the width.
		c.setMinimumSize(dimension(width,0));
		c.setMaximumSize(dimension(width,1000));
	}
	
	
	/**
	 * The DefaultEditorKit actions work on whichever text component has focus, so one menu can
	 * serve any text field. Accelerators combine the letter key with the platform modifier from
	 * Global.getActionKey(). The labels are fixed English strings and are not passed through
	 * Translation.
	 */
	public static JPopupMenu setCopyPasteMenu() {
		JPopupMenu menu = new JPopupMenu();
		
		Action cut = new javax.swing.text.DefaultEditorKit.CutAction();
		cut.putValue(Action.NAME, "Cut");
		cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Global.getActionKey()));
		menu.add(cut);

		Action copy = new javax.swing.text.DefaultEditorKit.CopyAction();
		copy.putValue(Action.NAME, "Copy");
		copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Global.getActionKey()));
		menu.add(copy);
		
		Action paste = new javax.swing.text.DefaultEditorKit.PasteAction();
		paste.putValue(Action.NAME, "Paste");
		paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Global.getActionKey()));
		menu.add(paste);
		
		Action selectAll = new SelectAll();
		menu.add(selectAll);
		
		return menu;
	}
	
	/**
	 * Select All action for the popup menu above, applied to the text component that TextAction
	 * reports as focused.
	 */
	static class SelectAll extends TextAction {
		public SelectAll() {
			super("Select All");
			this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Global.getActionKey()));
		}

		public void actionPerformed(ActionEvent e) {
			JTextComponent component = getFocusedComponent();
			component.selectAll();
			// After selecting, focus is requested again so the selection shows in the text
			// component once the popup has been used.
			component.requestFocusInWindow();
		}
	}	
	
	public static void showFocus(){
		// Runs on a worker thread so that sleeping does not block the caller. It logs the focus
		// owner's class and name once a second for 100 iterations, about 100 seconds in total.
		ThreadUtilities.execute( new Worker( null, false, "ShowFocus", null ) {
			@Override
			public void dowork() {
				for(int i=0;i<100;i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {/*nothing to catch*/}
					Logger.log(InputFieldSelectionBox.class, "Focus owner: " , MainFrame.getInstance().getFocusOwner().getClass().getName()," ",  MainFrame.getInstance().getFocusOwner().getName());
				}
				
			}
		});
		
	}
	
	public static boolean isJDialogVisible(){
		//Check all ownedWindows if any are JDialogs and are visible.
		Window[] ownedWindows = MainFrame.getInstance().getOwnedWindows();
		// With no owned windows at all, the answer is false straight away.
		if( ownedWindows == null || ownedWindows.length < 1 ) {
			return false;
		} else {
			for( Window window : ownedWindows ) {
				// Stops at the first owned window that is both a JDialog and visible, and logs
				// that one; hidden dialogs and other window types are skipped.
				if( window instanceof JDialog && window.isVisible() ) {
					Logger.log(UITools.class, "[ownedWindows] class = " , window.getClass(), ", is JDialog? " , ( window instanceof JDialog ), ", isVisible? " , window.isVisible() );
					return true;
				}
			}
		}
		return false;
	}
	
	//Style options are appended untranslated; only the text is translated.
	public static String html(String untranslatedText){
		return html(untranslatedText, null, null);
	}
	/**
	 * Wraps the translated text in html tags. jsoup's isBlank treats null, empty and
	 * whitespace-only strings as blank, so the single-argument overload can pass null options and
	 * nothing extra is appended.
	 */
	public static String html(String untranslatedText, String openhtmloption, String closehtmloption){
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		if (!StringUtil.isBlank(openhtmloption)) {
			sb.append(openhtmloption);
		}
		
		sb.append(Translation.get(untranslatedText));
		
		if (!StringUtil.isBlank(closehtmloption)) {
			sb.append(closehtmloption);
		}
		sb.append("</html>");
		
		return sb.toString();
	}
	
	public static Insets getMenuInsets() {
		// Multiplying 0 by the scaling always gives 0, so the insets are all zero at any scaling.
		int m = (int)(0 * Global.getScaling());
		return new Insets(m, 0, m, m);
	}
	
	public static JMenuItem getMenuItem(ActionListener listener) {
		JMenuItem menuItem = new JMenuItem();
		menuItem.addActionListener(listener);
		// Zero insets here mean menu items built by this helper have no margin.
		menuItem.setMargin(getMenuInsets());
		return menuItem;
	}
}
