/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the objects that an exploration made until they are destroyed, and tells its observers
 * of every change to them.
 */
public class ObjectStore {
    private final List<AbstractNakedObject> instances = new CopyOnWriteArrayList<>();
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();

    public void add(AbstractNakedObject object) {
        object.setStore(this);
        instances.add(object);
        changed();
    }

    void remove(AbstractNakedObject object) {
        instances.remove(object);
        changed();
    }

    /** The stored objects, oldest first. */
    public List<AbstractNakedObject> instances() {
        return new ArrayList<>(instances);
    }

    public void addObserver(Runnable observer) {
        observers.add(observer);
    }

    void changed() {
        for (Runnable observer : observers)
            observer.run();
    }
}
