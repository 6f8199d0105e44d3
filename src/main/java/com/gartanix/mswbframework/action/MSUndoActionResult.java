/*
 * Holds a success flag and an action id, both given to the constructor with the flag first, and
 * both changeable through setters.
 */
package com.gartanix.mswbframework.action;

public class MSUndoActionResult {
    private String actionId;
    private boolean isSuccess;
    public MSUndoActionResult(boolean isSuccess,String actionId){
        this.isSuccess=isSuccess;
        this.actionId=actionId;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
