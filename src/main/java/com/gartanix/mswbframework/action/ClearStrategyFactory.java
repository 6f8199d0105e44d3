/*
 * Maps a clear-all type to a new strategy object; any value other than ALL_TYPE or SELF_TYPE falls
 * to OtherTypeStrategy.
 */
package com.gartanix.mswbframework.action;

class ClearStrategyFactory {
    static ClearStrategy getStrategy(MSClearAllEnum type) {
        // A null type throws NullPointerException here, because a switch on an enum dereferences
        // it.
        switch (type) {
            case ALL_TYPE:
                return new AllTypeStrategy();
            case SELF_TYPE:
                return new SelfTypeStrategy();
            default:
                return new OtherTypeStrategy();
        }
    }
}
