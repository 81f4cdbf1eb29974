/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.NakedClassList;
import org.nakedobjects.object.NakedObject;
import org.nakedobjects.object.ObjectStore;
import org.nakedobjects.object.ObjectStoreException;

/**
 * Starts an application: making one asks the subclass for its classes and first objects, then
 * opens the window in which the user works with them.
 */
public abstract class Exploration {
    private final ObjectStore store = new ObjectStore();

    protected Exploration() {
        NakedClassList classes = new NakedClassList();
        classSet(classes);
        try {
            initObjects();
        } catch (ObjectStoreException e) {
            System.err.println(e);
        }
        new ExplorationWindow(this, classes.classes(), store);
    }

    public abstract void classSet(NakedClassList classes);

    public void initObjects() throws ObjectStoreException {
    }

    /** Makes a new object through its no-argument constructor and keeps it in the store. */
    public NakedObject createInstance(Class<?> cls) {
        AbstractNakedObject object;
        try {
            object = (AbstractNakedObject) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
        store.add(object);
        return object;
    }
}
