/*
 * Keeps separate undo and redo lists for each user of one page, keyed by the user's MzNumber, and
 * drives undo, redo, status callbacks and remote sending through a delegate. Adding an action
 * creates the user's queue if needed and discards that user's redo history, asking the drawer to
 * update the affected graphics. It also caps the undo list and records the action id so duplicates
 * are rejected. Undo moves an action from the undo list to the front of the redo list, and redo
 * moves it back to the end of the undo list. Clear availability is computed on a single background
 * thread, and each new request cancels the previous one.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * MS Action Manager
 */
public class MSActionManager {

    private final static String TAG = "MSActionManager";

    /**
     * One action queue per user MzNumber. The concurrent map lets the map be iterated while other
     * calls insert new queues.
     */
    private final Map<String, MSUserActionQueue> userActionQueuesMap = new ConcurrentHashMap<>();

    private MSPage page;

    /**
     * A single thread, so clear-status computations run one at a time. shutdown closes it and
     * ensureExecutorAlive replaces it.
     */
    private ExecutorService clearItemExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest submitted clear-status task, kept so a newer request or shutdown can cancel it.
     */
    private Future<?> clearItemFuture;

    private MSActionListener delegate;

    /**
     * Per-user cap on undo entries; the default leaves the list effectively unbounded.
     */
    private int maxActionCount = Integer.MAX_VALUE;

    public MSActionManager(MSPage p){
        page = p;
    }

    public void setDelegate(MSActionListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns every user's undo entries first, then every user's redo entries. The order across
     * users follows ConcurrentHashMap iteration, which does not follow insertion order.
     */
    public List<MSAction> getActions() {
        List<MSAction> undoActions = new ArrayList<>();
        List<MSAction> redoActions = new ArrayList<>();
        for (String key : userActionQueuesMap.keySet()) {
            MSUserActionQueue actionQueue = userActionQueuesMap.get(key);
            undoActions.addAll(actionQueue.getUndoActions());
            redoActions.addAll(actionQueue.getRedoActions());
        }
        List<MSAction> msActions = new ArrayList<>(undoActions);
        msActions.addAll(redoActions);
        return msActions;
    }

    /**
     * Total undo entries across users minus one, which is the index of the last undo entry in
     * getActions' list. Example: 3 and 2 undo entries give 4; with no undo entries the result is
     * -1.
     */
    public int getActiveActionIndex() {
        int activeIndex = 0;
        for (String key : userActionQueuesMap.keySet()) {
            MSUserActionQueue actionQueue = userActionQueuesMap.get(key);
            activeIndex += actionQueue.getUndoActions().size();
        }
        return activeIndex - 1;
    }

    public void addAction(MSAction msAction) {
        addActionIfAbsent(msAction);
    }

    /**
     * Returns false when isAdded2List rejects the action. isAdded2List also creates the user's
     * queue, so the null check below only covers a queue removed in between.
     */
    public boolean addActionIfAbsent(MSAction msAction) {
        if (!isAdded2List(msAction)) return false;
        String who = msAction.getUserInfo().getMzNumber();
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(who);
        if (userActionQueue == null) return false;
        // A new action invalidates this user's redo history. The drawer gets a copy of the redo
        // list (under "actions", with the page under "p") before the list is cleared, since
        // clearing first would leave nothing to send.
        if (!userActionQueue.getRedoActions().isEmpty()) {
            if (page != null && page.getDrawer() != null) {
                ArrayList<MSAction> actions = new ArrayList<>(userActionQueue.getRedoActions());
                HashMap<Object, Object> data = new HashMap<>();
                data.put("actions", actions);
                data.put("p", page);
                MSSimpleDrawerMsg updateGraphics = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_GRAPHIC, data);
                page.getDrawer().requestDraw(updateGraphics);
            }
            userActionQueue.getRedoActions().clear();
        }
        // At the cap the oldest entry is dropped. Example: with a cap of 3 and [a, b, c], adding d
        // leaves [b, c, d].
        if (userActionQueue.getUndoActions().size() >= maxActionCount) {
            userActionQueue.getUndoActions().remove(0);
        }
        userActionQueue.getUndoActions().add(msAction);
        // Only non-empty ids are recorded, so actions with a null or empty id are never rejected
        // as duplicates.
        if (msAction.actionId != null && !msAction.actionId.isEmpty()) {
            userActionQueue.getActionIdSet().add(msAction.actionId);
        }
        return true;
    }

    public void clearAll() {
        // Stops any pending clear-status task first; the next updateClearItemStatus call rebuilds
        // the executor.
        shutdown();
        if (!userActionQueuesMap.isEmpty()) {
            for (MSUserActionQueue userActionQueue : userActionQueuesMap.values()) {
                userActionQueue.getActionIdSet().clear();
                userActionQueue.getUndoActions().clear();
                userActionQueue.getRedoActions().clear();
            }
        }
        userActionQueuesMap.clear();
    }

    /**
     * Flattens all users' undo lists into one new list; which user owns each entry is not kept.
     */
    public List<MSAction> getUndoActions() {
        List<MSAction> actions = new ArrayList<>();
        for (String key : userActionQueuesMap.keySet()) {
            MSUserActionQueue actionQueue = userActionQueuesMap.get(key);
            actions.addAll(actionQueue.getUndoActions());
        }
        return actions;
    }

    /**
     * Flattens all users' redo lists into one new list, in the same way as getUndoActions.
     */
    public List<MSAction> getRedoActions() {
        List<MSAction> actions = new ArrayList<>();
        for (String key : userActionQueuesMap.keySet()) {
            MSUserActionQueue actionQueue = userActionQueuesMap.get(key);
            actions.addAll(actionQueue.getRedoActions());
        }
        return actions;
    }

    /**
     * Undo the current user action.
     */
    public MSUndoActionResult undoAction() {
        // Acts only on the current user's queue and requires a current user to be set.
        String who = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(who);
        if (userActionQueue == null) {
            return new MSUndoActionResult(false, null);
        }
        if (userActionQueue.getUndoActions().isEmpty()) {
            return new MSUndoActionResult(false, null);
        }
        // Takes the newest undo entry.
        int removeIndex = userActionQueue.getUndoActions().size() - 1;
        MSAction msAction = userActionQueue.getUndoActions().remove(removeIndex);
        msAction.undo(null);
        // Inserted at the front so the most recently undone action is redone first. Its id stays
        // in the id set, so adding it again is still rejected.
        userActionQueue.getRedoActions().add(0, msAction);
        return new MSUndoActionResult(true, msAction.actionId);
    }

    /**
     * Undo an action by action id (search all user queues).
     */
    public MSUndoActionResult undoAction(String actionId) {
        // Tries each user's queue in turn and returns the first success.
        for (Map.Entry<String, MSUserActionQueue> entry : userActionQueuesMap.entrySet()) {
            String key = entry.getKey();
            MSUndoActionResult result = undoAction(key, actionId);
            if (result.isSuccess()) {
                return result;
            }
        }
        return new MSUndoActionResult(false, actionId);
    }

    /**
     * Undo an action by userId and actionId.
     */
    public MSUndoActionResult undoAction(String userId, String actionId) {
        if (userId == null || userId.isEmpty()) {
            return new MSUndoActionResult(false, actionId);
        }
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(userId);
        if (userActionQueue == null || userActionQueue.getUndoActions().isEmpty()) {
            return new MSUndoActionResult(false, actionId);
        }
        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "action_undo_try", "undo action try, userId=" + userId + ", actionId=" + actionId);
        int hit = -1;
        List<MSAction> undoActions = userActionQueue.getUndoActions();
        // Scans from newest to oldest, so if an id occurs twice the newer entry is undone. The
        // match need not be the newest entry, so an action can be taken out of the middle of the
        // list.
        for (int i = undoActions.size() - 1; i >= 0; i--) {
            MSAction action = undoActions.get(i);
            if (actionId.equals(action.actionId)) {
                MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "action_undo_hit", "undo action hit, userId=" + userId + ", actionId=" + actionId);
                hit = i;
                break;
            }
        }
        if (hit == -1) {
            return new MSUndoActionResult(false, actionId);
        }
        MSAction msAction = undoActions.remove(hit);
        msAction.undo(null);
        // Goes to the front of the redo list whatever its former position in the undo list.
        userActionQueue.getRedoActions().add(0, msAction);
        return new MSUndoActionResult(true, msAction.actionId);
    }

    /**
     * Redo the current user action.
     */
    public MSRedoActionResult redoAction() {
        String who = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(who);
        if (userActionQueue == null) {
            return new MSRedoActionResult(false, null);
        }
        if (userActionQueue.getRedoActions().isEmpty()) {
            return new MSRedoActionResult(false, null);
        }
        // Example: undoing c and then b from [a, b, c] leaves redo [b, c]; redo then removes b and
        // the undo list becomes [a, b].
        MSAction msAction = userActionQueue.getRedoActions().remove(0);
        msAction.redo(null);
        userActionQueue.getUndoActions().add(msAction);
        return new MSRedoActionResult(true, msAction.actionId);
    }

    /**
     * Redo an action by action id (search all user queues).
     */
    public MSRedoActionResult redoAction(String actionId) {
        for (Map.Entry<String, MSUserActionQueue> entry : userActionQueuesMap.entrySet()) {
            String key = entry.getKey();
            MSRedoActionResult result = redoAction(key, actionId);
            if (result.isSuccess()) {
                return result;
            }
        }
        return new MSRedoActionResult(false, actionId);
    }

    /**
     * Redo an action by userId and actionId.
     */
    public MSRedoActionResult redoAction(String userId, String actionId) {
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(userId);
        if (userActionQueue == null || userActionQueue.getRedoActions().isEmpty()) {
            return new MSRedoActionResult(false, actionId);
        }
        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "action_redo_try", "redo action try, userId=" + userId + ", actionId=" + actionId);
        int hit = -1;
        List<MSAction> redoActions = userActionQueue.getRedoActions();
        // Scans from the front, so the most recently undone match is chosen first.
        for (int i = 0; i < redoActions.size(); i++) {
            MSAction action = redoActions.get(i);
            if (actionId.equals(action.actionId)) {
                MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "action_redo_hit", "redo action hit, userId=" + userId + ", actionId=" + actionId);
                hit = i;
                break;
            }
        }
        if (hit == -1) {
            return new MSRedoActionResult(false, actionId);
        }
        MSAction msAction = redoActions.remove(hit);
        msAction.redo(null);
        userActionQueue.getUndoActions().add(msAction);
        return new MSRedoActionResult(true, msAction.actionId);
    }

    /**
     * Checks each user's undo list, then that user's redo list. Returns null for a null id or when
     * nothing matches.
     */
    public MSAction getActionById(String actionId) {
        if (actionId == null) return null;
        for (MSUserActionQueue userActionQueue : userActionQueuesMap.values()) {
            for (MSAction action : userActionQueue.getUndoActions()) {
                if (actionId.equals(action.actionId)) return action;
            }
            for (MSAction action : userActionQueue.getRedoActions()) {
                if (actionId.equals(action.actionId)) return action;
            }
        }
        return null;
    }

    /**
     * Adds nothing to a list itself. It creates the user's queue if missing, then rejects an
     * action that has no user info, an action whose id is already recorded, and a delete action
     * whose isDeleteGraphic is true.
     */
    protected boolean isAdded2List(MSAction msAction) {
        if (msAction.getUserInfo() == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "action_add_skip", "userInfo is null while adding action", null, null);
            return false;
        }
        String who = msAction.getUserInfo().getMzNumber();
        if (!userActionQueuesMap.containsKey(who)) {
            MSUserActionQueue userActionQueue = new MSUserActionQueue();
            userActionQueuesMap.put(who, userActionQueue);
        }
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(who);
        if (msAction.actionId != null && userActionQueue.getActionIdSet().contains(msAction.actionId)) {
            MSWBLogger.w(MSWBLogType.WB_ACTION, TAG, "action_add_skip", "action already exists, actionId=" + msAction.actionId, null);
            return false;
        }
        // The cast relies on every ACTION_DELETE action being an MSActionDelete instance.
        if (msAction.getType() == MSActionType.ACTION_DELETE) {
            MSActionDelete msActionDelete = (MSActionDelete) msAction;
            if (msActionDelete.isDeleteGraphic()) return false;
        }
        return true;
    }

    /**
     * remove current user action.
     */
    public void removeAction(MSAction msAction) {
        // Removes the action from whichever of its user's lists holds it and forgets its id, so
        // the same id can be added again later.
        if (msAction == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "action_remove_skip", "current action is null", null, null);
            return;
        }
        // 用户操作异常, 无用户信息
        if (msAction.getUserInfo() == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "action_remove_skip", "action has no userInfo, actionId=" + msAction.getId(), null, null);
            return;
        }
        String who = msAction.getUserInfo().getMzNumber();
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(who);
        if (userActionQueue == null) {
            return;
        }
        if (msAction.actionId != null) {
            userActionQueue.getActionIdSet().remove(msAction.actionId);
        }
        // List.remove(Object) matches with equals and removes only the first match. The redo list
        // is searched only when the undo list had no match.
        if (userActionQueue.getUndoActions().remove(msAction)) {
            return;
        }
        userActionQueue.getRedoActions().remove(msAction);
    }

    public void setMaxActionSize(int maxSize) {
        maxActionCount = maxSize;
    }

    /**
     * Reacts only when mzNumber is the current user, and mzNumber must be non-null. A callback
     * fires only for a flag whose value changed, and the page flag is then updated, so repeated
     * calls without changes stay silent. A missing queue is created empty, which makes both flags
     * false.
     */
    public void updateActionStatus(String mzNumber) {
        if (delegate == null) return;
        if (GlobalDataManager.getInstance().getCurrentUserInfo() == null) return;
        String currentUserNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        if (!mzNumber.equals(currentUserNumber)) return;
        if (!userActionQueuesMap.containsKey(currentUserNumber)) {
            MSUserActionQueue userActionQueue = new MSUserActionQueue();
            userActionQueuesMap.put(currentUserNumber, userActionQueue);
        }
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(currentUserNumber);
        boolean newStatus = !userActionQueue.getUndoActions().isEmpty();
        if (page.getUndoEnable() != newStatus) {
            // 状态改变, 上报
            if (delegate != null) delegate.onUndoActionChanged(page, newStatus);
            page.setUndoEnable(newStatus);
        }
        newStatus = !userActionQueue.getRedoActions().isEmpty();
        if (page.getRedoEnable() != newStatus) {
            // 状态改变, 上报
            if (delegate != null) delegate.onRedoActionChanged(page, newStatus);
            page.setRedoEnable(newStatus);
        }
    }

    /**
     * Same as updateActionStatus, but both callbacks always fire, even when a flag is unchanged.
     */
    public void forceUpdateActionStatus() {
        if (delegate == null) return;
        if (GlobalDataManager.getInstance().getCurrentUserInfo() == null) return;
        String currentUserNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        if (!userActionQueuesMap.containsKey(currentUserNumber)) {
            MSUserActionQueue userActionQueue = new MSUserActionQueue();
            userActionQueuesMap.put(currentUserNumber, userActionQueue);
        }
        MSUserActionQueue userActionQueue = userActionQueuesMap.get(currentUserNumber);
        boolean newStatus = !userActionQueue.getUndoActions().isEmpty();
        if (delegate != null) delegate.onUndoActionChanged(page, newStatus);
        page.setUndoEnable(newStatus);

        newStatus = !userActionQueue.getRedoActions().isEmpty();
        if (delegate != null) delegate.onRedoActionChanged(page, newStatus);
        page.setRedoEnable(newStatus);
    }

    /**
     * synchronized so two callers cannot interleave the cancel-then-submit steps or the executor
     * rebuild.
     */
    public synchronized void updateClearItemStatus() {
        ensureExecutorAlive();
        if (clearItemFuture != null && !clearItemFuture.isDone()) {
            clearItemFuture.cancel(true);
        }
        clearItemFuture = clearItemExecutor.submit(() -> {
            try {
                String currentUserNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
                // canClear becomes true for an owner on any available graphic outside layer 3, or
                // for a non-owner on such a graphic they created. onlyDeleteRights stays true only
                // while every checked graphic with user info belongs to the current user. Example:
                // an owner with graphics by self and by another user ends with true and false.
                boolean canClear = false;
                boolean onlyDeleteRights = true;
                List<MSGraphic> msGraphicList = page.getGraphicManager().getGraphics();
                for (MSGraphic msGraphic : msGraphicList) {
                    // layer 3 graphics are never cleared
                    if (msGraphic.getLayer() == 3) continue;
                    if (!msGraphic.isAvailable()) continue;
                    if (GlobalDataManager.getInstance().getCurrentUserInfo().getRoleType() == MSRoleType.Owner) {
                        canClear = true;
                    } else {
                        if (msGraphic.getUserInfo() != null && msGraphic.getUserInfo().getMzNumber().equals(currentUserNumber)) {
                            canClear = true;
                        }
                    }
                    if (msGraphic.getUserInfo() == null) {
                        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "clear_status_graphic_skip", "graphic has no userInfo, skip. graphicId=" + msGraphic.getId(), null, null);
                        continue;
                    }
                    if (!currentUserNumber.equals(msGraphic.getUserInfo().getMzNumber())) {
                        onlyDeleteRights = false;
                    }
                    // Once both values are settled, no later graphic can change them.
                    if (canClear && !onlyDeleteRights) break;
                }
                if (delegate != null) delegate.onClearStatusChanged(page, canClear, onlyDeleteRights);
                MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "clear_status_updated", "clear item status updated");
            } catch (Exception e) {
                MSWBLogger.w(MSWBLogType.WB_ACTION, TAG, "clear_status_update_fail", "clear status update task failed: " + e.getLocalizedMessage(), null);
                Thread.currentThread().interrupt();
            }
        });
    }

    public void sendAction2Remote(MSAction action) {
        if (delegate == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "send_action_skip", "delegate is null", null, null);
            return;
        }
        // The timestamp is taken when the action is sent, not when it was created.
        long ts = Utils.getCurrentTS();
        delegate.onSendAction2Remote(page, action, ts);
    }

    public void notifyLocalActionCommitted(MSAction action) {
        if (delegate == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "local_action_commit_skip", "delegate is null", null, null);
            return;
        }
        delegate.onLocalActionCommitted(page, action);
    }

    /**
     * Replaces a closed executor, so clear-status updates keep working after clearAll or shutdown.
     */
    private synchronized void ensureExecutorAlive() {
        if (clearItemExecutor == null || clearItemExecutor.isShutdown() || clearItemExecutor.isTerminated()) {
            MSWBLogger.w(MSWBLogType.WB_THREAD, TAG, "clear_status_executor_rebuild", "clear status executor is closed, rebuilding", null);
            clearItemExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; the executor cannot take new
     * work until ensureExecutorAlive replaces it.
     */
    public void shutdown() {
        if (clearItemFuture != null && !clearItemFuture.isDone()) {
            clearItemFuture.cancel(true);
        }
        clearItemExecutor.shutdownNow();
    }


}
