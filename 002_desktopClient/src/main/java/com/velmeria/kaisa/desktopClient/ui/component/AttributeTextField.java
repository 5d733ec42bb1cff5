/*
 * A text field that applies an Attribute's mask through setMask and a character limit. Both the
 * mask and the limit can also come from an EditableWebView's attribute. Every edit first builds
 * the text that would result. The edit goes through only if that text fits the limit (0 meaning
 * unlimited) and is not "<br>" in any case. Over-long edits leave the text unchanged and show a
 * localized info dialog.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;

import javafx.application.Platform;

public class AttributeTextField extends LocalizationTextField {
	
	private long length;
	private EditableWebView editableWebView;
	
	public AttributeTextField(EditableWebView editableWebView) {
		this.editableWebView = editableWebView;
		this.length = editableWebView.getLength();
		// The mask is applied only when the view has an attribute with a non-null mask. The
		// Attribute constructor passes its mask on unconditionally.
		if (editableWebView.getAttribute() != null && editableWebView.getAttribute().getMask() != null) {
     	   this.setMask(editableWebView.getAttribute().getMask());
        }
	}
	
	public AttributeTextField(Attribute attribute) {
		this.length = attribute.getLength();
		this.setMask(attribute.getMask());
	}
	
	@Override
	public void replaceText(int start, int end, String text){
		String newText;
		if (this.getText() == null) {
			newText = text;
		} else{
			// start and end index the current text. Example: "hello" with end 5 and inserted "!"
			// gives "hello!", which a limit of 5 rejects.
			newText = this.getText().substring(0, start) + text + this.getText().substring(end);
		}
		if (checkText(newText) && (!newText.equalsIgnoreCase("<br>"))) {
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
		if (checkText(newText) && (!newText.equalsIgnoreCase("<br>"))) {
			super.replaceSelection(text);
		}
	}
	
	/**
	 * Accepts when the text is non-null and either length is 0 or the text has no more characters
	 * than length. Otherwise it queues the limit dialog and rejects.
	 */
	private boolean checkText(String text) {
		if (text != null && (length == 0 || text.length() <= length)) {
			return true;
		} else {
			Platform.runLater(() -> {
				Dialogs.showInfo(MessageUtil.getMessage("editableWebViewMessages","limitTitle"),
						MessageUtil.getMessage("editableWebViewMessages","limitText"));
			});
			return false;
		}
	}
	
}
