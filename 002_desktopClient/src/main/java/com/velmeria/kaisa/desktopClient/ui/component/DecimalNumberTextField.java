/*
 * A text field that only accepts edits leaving the whole text matching a regular expression. By
 * default this is an optionally signed decimal with at most one comma or dot. When the
 * EditableWebView's attribute has a mask, that mask string becomes both the field's mask and the
 * pattern. Rejected edits are dropped silently.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import java.util.regex.Pattern;

public class DecimalNumberTextField extends LocalizationTextField{

	/**
	 * Matches "", "-", "12", "-12,5" and "12.", but not "1.2.3" or "1a". It is anchored, and
	 * matches() checks the entire text.
	 */
	private Pattern pattern = Pattern.compile("^-?\\d*([,.]\\d*)?$");
	
	public DecimalNumberTextField(EditableWebView editableWebView) {
		if (editableWebView.getAttribute() != null && editableWebView.getAttribute().getMask() != null) {
     	   this.setMask(editableWebView.getAttribute().getMask());
     	   // The mask string is compiled as a regex as-is, so a mask that is not valid regex
     	   // syntax fails here with PatternSyntaxException.
     	   pattern = Pattern.compile(editableWebView.getAttribute().getMask());
        }
	}
	
	public DecimalNumberTextField(){
		
	}
	
	@Override
	public void replaceText(int start, int end, String text){
		String newText;
		if (this.getText() == null) {
			newText = text;
		} else{
			newText = this.getText().substring(0, start) + text + this.getText().substring(end);
		}
		// Checks the text as it would be after the edit, not the typed fragment alone. Typing "."
		// into "3.1" at the end gives "3.1.", which is refused.
		if (pattern.matcher(newText).matches()) {
			super.replaceText(start, end, text);
		}
	}
	
	@Override
	public void replaceSelection(String text) {
		String newText;
		if (this.getText() == null) {
			newText = text;
		} else {
			int start = this.getSelection().getStart();
			int end = this.getSelection().getEnd();
			newText = this.getText().substring(0, start) + text + this.getText().substring(end);
		}
		if (pattern.matcher(newText).matches()) {
			super.replaceSelection(text);
		}
	}

}
