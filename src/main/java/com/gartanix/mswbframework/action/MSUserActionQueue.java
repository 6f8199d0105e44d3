/*
 * Keeps a user's undo list, redo list and set of action ids. All three start empty in the
 * constructor. The getters return the stored collections themselves, so callers change them in
 * place.
 */
package com.gartanix.mswbframework.action;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class MSUserActionQueue {

    private CopyOnWriteArrayList<MSAction> undoActions;
    private CopyOnWriteArrayList<MSAction> redoActions;
    private Set<String> actionIdSet;

    public MSUserActionQueue(){
        this.undoActions = new CopyOnWriteArrayList<>();
        this.redoActions = new CopyOnWriteArrayList<>();
        // A ConcurrentHashMap-backed set lets several threads add and remove ids without outside
        // locking.
        this.actionIdSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public CopyOnWriteArrayList<MSAction> getUndoActions() {
        return undoActions;
    }

    public CopyOnWriteArrayList<MSAction> getRedoActions() {
        return redoActions;
    }

    public Set<String> getActionIdSet() {
        return actionIdSet;
    }
}
