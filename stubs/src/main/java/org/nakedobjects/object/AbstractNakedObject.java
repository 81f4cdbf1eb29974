/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

import java.io.Serializable;

/** The base of every domain object: it lives in the store that made it until it is destroyed. */
public abstract class AbstractNakedObject implements NakedObject, Serializable {
    private static final long serialVersionUID = 1L;
    private transient ObjectStore store;

    void setStore(ObjectStore store) {
        this.store = store;
    }

    public abstract Title title();

    /** Tells the views that this object has changed; an object outside any store tells no one. */
    public void objectChanged() {
        if (store != null)
            store.changed();
    }

    public void setChangedAndNotifyObservers() {
        objectChanged();
    }

    /** Takes this object out of its store. */
    public void destroy() {
        if (store != null)
            store.remove(this);
    }
}
