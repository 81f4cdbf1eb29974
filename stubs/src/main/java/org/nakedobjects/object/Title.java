/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

/** The text by which an object is shown. */
public class Title {
    private final String text;

    public Title(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
