/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.nakedobjects.object.NakedObject;

/** A collection field of a domain object, holding members of one type. */
public class InternalCollection {
    private final Class<?> type;
    private final List<NakedObject> elements = new ArrayList<>();

    /** The owner is the object whose field this is; this stand-in needs nothing from it. */
    public InternalCollection(Class<?> type, NakedObject owner) {
        this.type = type;
    }

    public void add(NakedObject object) {
        elements.add(object);
    }

    /** Drops the first occurrence of the object. */
    public void remove(NakedObject object) {
        elements.remove(object);
    }

    public Class<?> getType() {
        return type;
    }

    public List<NakedObject> elements() {
        return Collections.unmodifiableList(elements);
    }
}
