/*
 * Endpoint contract for recording and clearing one paired counterpart.
 */
package com.teldavo.blacktech.content;

/**
 * 可与另一端配对的端点.
 */
public interface Twinned {

    boolean paired();

    /** 配对端所在世界的键. **/
    String twinWorld();

    /**
     * Paired end's place within twinWorld.
     */
    long twinPlace();

    /** 记下配对端. **/
    void pairWith(String worldKey, long place);

    void unpair();
}
