/*
 * Represents one entry in a translated list of security questions, and builds the selection box
 * offering seven fixed questions plus a custom choice. Each entry keeps its translation key and
 * caches the translated text, which refresh recomputes after a language change.
 */
package com.peldenia.keeperdesktop.classes;

import com.peldenia.keeperdesktop.gui.Refreshable;
import com.peldenia.keeperdesktop.gui.fields.InputFieldSelectionBox;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class SecurityQuestions{
    /**
     * The fixed questions use indexes 0 to 6, so 7 marks the custom entry.
     */
    public static final int CUSTOMINDEX = 7;

	private String translatedText;
	private final String untranslatedText;
	private final int index;
	
	public SecurityQuestions(String untranslatedText, int index){
		this.index = index;
		this.untranslatedText = untranslatedText;
		refresh();
	}
	
	public String refresh(){
		translatedText = Translation.get(untranslatedText);
		return translatedText;
	}
	
	@Override
	public String toString(){
		return " " + translatedText;
	}

	public int getIndex(){
		return index;
	}
	
	public String getTranslatedText(){
		return translatedText;
	}
	
	/**
	 * Selecting an entry shows the custom question component only when the custom entry is chosen,
	 * then asks the refreshable to redraw; either argument may be null to skip its step.
	 */
	public static InputFieldSelectionBox makeSelectionBox(final JComponent customQuestionBox, final Refreshable refresh){
		final InputFieldSelectionBox questionField = new InputFieldSelectionBox("NewSecurityQuestion.label");
		questionField.addItem(new SecurityQuestions("backup_question_1", 0));
		questionField.addItem(new SecurityQuestions("backup_question_2", 1));
		questionField.addItem(new SecurityQuestions("backup_question_3", 2));
		questionField.addItem(new SecurityQuestions("backup_question_4", 3));
		questionField.addItem(new SecurityQuestions("backup_question_5", 4));
		questionField.addItem(new SecurityQuestions("backup_question_6", 5));
		questionField.addItem(new SecurityQuestions("backup_question_7", 6));
		questionField.addItem(new SecurityQuestions("custom.question.text", CUSTOMINDEX));
		
		questionField.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if(customQuestionBox != null){
					// The cast relies on every item added above being a SecurityQuestions.
					customQuestionBox.setVisible((((SecurityQuestions)questionField.getSelectedItem()).getIndex() == CUSTOMINDEX));
				}
				if(refresh != null){
					refresh.refreshLanguageAndColors();
				}
			}
		});
		return questionField;
	}	
}
