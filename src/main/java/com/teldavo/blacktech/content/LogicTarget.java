/*
 * Lets a logic program write a value to a named property, reporting acceptance.
 */
package com.teldavo.blacktech.content;

/** Something a logic program can write a property to. */
public interface LogicTarget {
    boolean logicWrite(String property, double value);
}
