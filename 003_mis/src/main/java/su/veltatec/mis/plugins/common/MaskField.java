package su.veltatec.mis.plugins.common;

import javafx.scene.control.TextField;

/**
 * Text field with a mask: each D takes one digit, any other mask character is fixed text. Free
 * positions show "_", so an untouched field reads as the mask with every D turned into "_".
 * Typing overwrites positions; setText(null) leaves the text null until the next edit or setMask.
 */
public class MaskField extends TextField {
    /**
     * When null, the field behaves as a plain TextField.
     */
    private String mask;

    public MaskField() {
        textProperty().addListener((o, oldText, text) -> {
            // Reformats text set from outside so it always fits the mask. The equals check stops
            // the listener from firing on its own change forever.
            if (mask != null && text != null && !text.equals(format(text))) setText(format(text));
        });
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
        // Existing text is refitted to the new mask, with null treated as empty.
        setText(format(getText() == null ? "" : getText()));
    }

    /**
     * Fits text to the mask: fixed characters found in place are kept, digits (and "_") fill the
     * D positions in order, anything else is dropped. E.g. "10:00" and "" under "DD:DD" give
     * "10:00" and "__:__".
     */
    private String format(String text) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (char m : mask.toCharArray()) {
            if (m != 'D') {
                // A fixed character is consumed only when the text has it in that place. For
                // example, "1000" under "DD:DD" still gives "10:00".
                if (i < text.length() && text.charAt(i) == m) i++;
                s.append(m);
                continue;
            }
            while (i < text.length() && !Character.isDigit(text.charAt(i)) && text.charAt(i) != '_') i++;
            s.append(i < text.length() ? text.charAt(i++) : '_');
        }
        return s.toString();
    }

    /**
     * All edits (typing, paste, delete) come here: the replaced D positions are cleared, then the
     * digits typed fill the next D positions and the caret moves past them.
     */
    @Override
    public void replaceText(int start, int end, String text) {
        if (mask == null) {
            super.replaceText(start, end, text);
            return;
        }
        // Edits start from the formatted text so its positions match the mask.
        StringBuilder s = new StringBuilder(format(getText() == null ? "" : getText()));
        // Positions past the mask length are ignored.
        for (int i = start; i < end && i < mask.length(); i++) {
            if (mask.charAt(i) == 'D') s.setCharAt(i, '_');
        }
        int p = start;
        for (char c : text.toCharArray()) {
            // Non-digits typed are dropped, and digits past the last D are dropped too.
            if (!Character.isDigit(c)) continue;
            while (p < mask.length() && mask.charAt(p) != 'D') p++;
            if (p == mask.length()) break;
            s.setCharAt(p++, c);
        }
        setText(s.toString());
        // The caret goes after the last digit written. A deletion leaves it at start. Backspace
        // over the first 0 of "10:00" gives "1_:00" with the caret at 1.
        positionCaret(p);
    }
}
