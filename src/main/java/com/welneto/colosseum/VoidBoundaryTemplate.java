package com.welneto.colosseum;

/** Hook for dropping a template's void boundary. */
public interface VoidBoundaryTemplate {
    /**
     * Drops the template's void boundary and returns nothing.
     */
    void bks$discardVoidBoundary();
}
