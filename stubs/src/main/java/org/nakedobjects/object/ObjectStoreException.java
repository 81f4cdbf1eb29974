/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

/** A failure of the object store. */
public class ObjectStoreException extends Exception {
    private static final long serialVersionUID = 1L;
}
