/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects.object;

/** An object that the framework shows by its title. */
public interface NakedObject {
    Title title();
}
