/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object.value;

import org.nakedobjects.object.Title;

/** A text field of a domain object. */
public class TextString {
    private String text;

    public TextString(String text) {
        this.text = text;
    }

    public String stringValue() {
        return text;
    }

    public void setValue(String text) {
        this.text = text;
    }

    /** Copies the other value's text. */
    public void setValue(TextString other) {
        this.text = other.text;
    }

    public Title title() {
        return new Title(text);
    }
}
