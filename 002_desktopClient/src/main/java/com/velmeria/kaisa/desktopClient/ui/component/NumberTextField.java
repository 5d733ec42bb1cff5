package com.velmeria.kaisa.desktopClient.ui.component;

/**
 * Textfield для ввода целых и дробных чисел
 */
public class NumberTextField extends LocalizationTextField {

    private String mask = "^-?\\d*([.]\\d*)?$";

    @Override
    public void replaceText(int start, int end, String text) {
        if (text == null || text.isEmpty() || text.matches(getMask())) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String replacement) {
        if (replacement != null && !replacement.isEmpty()) {
            replacement = replacement.trim();
        }
        if (replacement == null || replacement.isEmpty() || replacement.matches(getMask())) {
            super.replaceSelection(replacement);
        }
    }

    @Override
    public String getMask() {
        return mask;
    }

}
