/*
 * Keeps two stacks of ended instrument actions. complete() records a finished action for undo, and
 * undo() and redo() move the top action between the stacks while calling its own undo or redo.
 * Turning history off drops both stacks.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 工具操作的历史管理器。支持撤销、重做、清空和是否记录历史的开关。
 */
public class MSInstrumentActionManager {

    private final Deque<MSInstrumentAction> undoStack = new ArrayDeque<>();
    private final Deque<MSInstrumentAction> redoStack = new ArrayDeque<>();

    private boolean historyEnabled;

    /**
     * @param historyEnabled 是否将已完成的操作加入撤销栈
     */
    public MSInstrumentActionManager(boolean historyEnabled) {
        this.historyEnabled = historyEnabled;
    }

    public void complete(@Nullable MSInstrumentAction action) {
        // Only actions that reached ENDED are recorded, so canceled or still-running actions are
        // ignored, as is any call made while history is off.
        if (!historyEnabled || action == null
                || action.getState() != MSInstrumentAction.State.ENDED) {
            return;
        }
        undoStack.push(action);
        // A newly completed action starts a new branch, so anything undone earlier can no longer
        // be redone.
        redoStack.clear();
    }

    public boolean undo() {
        if (undoStack.isEmpty()) return false;
        MSInstrumentAction action = undoStack.pop();
        action.undo();
        redoStack.push(action);
        return true;
    }

    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        MSInstrumentAction action = redoStack.pop();
        action.redo();
        undoStack.push(action);
        return true;
    }

    public void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
        if (!enabled) {
            clear();
        }
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
