/*
 * Text field that accepts only a signed decimal number as it is typed: an optional leading minus,
 * digits, and at most one point. Each edit is matched against the whole resulting text before it
 * reaches LocalizationTextField, whose own mask from setMask still applies afterwards.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

/**
 * Textfield для ввода целых и дробных чисел
 */
public class NumberTextField extends LocalizationTextField {

    /**
     * Matches partial input such as "", "-", "12." and ".5", and rejects "1.2.3" or "1-2".
     */
    private String mask = "^-?\\d*([.]\\d*)?$";

    @Override
    public void replaceText(int start, int end, String text) {
        // Empty or null text is a deletion and skips the number check.
        if (text == null || text.isEmpty() || matchesAfterReplace(start, end, text)) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String replacement) {
        if (replacement != null && !replacement.isEmpty()) {
            // Pasted text loses surrounding spaces, so " 12 " goes in as "12".
            replacement = replacement.trim();
        }
        if (replacement == null || replacement.isEmpty()
                || matchesAfterReplace(getSelection().getStart(), getSelection().getEnd(), replacement)) {
            super.replaceSelection(replacement);
        }
    }

    @Override
    public String getMask() {
        return mask;
    }

    private boolean matchesAfterReplace(int start, int end, String text) {
        String current = getText() == null ? "" : getText();
        return (current.substring(0, start) + text + current.substring(end)).matches(getMask());
    }

}
