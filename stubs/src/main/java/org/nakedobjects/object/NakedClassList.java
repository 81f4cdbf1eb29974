/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The classes that an exploration offers to the user, in the order they were added. */
public class NakedClassList {
    private final List<Class<?>> classes = new ArrayList<>();

    public void addClass(Class<?> cls) {
        classes.add(cls);
    }

    public List<Class<?>> classes() {
        return Collections.unmodifiableList(classes);
    }
}
