package com.teldavo.blacktech.content;

/** Something that can be told to look at a shape again. */
public interface ShapeWatcher {

    /** Look at the shape again. */
    void lookAgain();
}
