/*
 * Base for a whiteboard drawing action. Subclasses supply the on* hooks and the update* methods
 * that return the area to repaint, while the public start, doing, end, undo, redo, invalidate and
 * async methods check and record the state, run the hook and then post drawer messages through the
 * owning page. Each of these except invalidate returns early once the state is 5. Every message is
 * skipped when the page has no drawer. After its hook, end either notifies the action manager in
 * local mode or queues a remote-send message.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerSendActionMsg;

import java.io.Serializable;

//绘图动作，定义统一的画图状态，按照开始、 中间、 结束、 取消等统一画图状态
//状态值：1 进行中，2 已提交，4 重做，5 已失效
public abstract class MSAction implements Serializable {
	protected volatile int state;// 动作的状态。
	protected MSPage page;// 动作所属页对象。
	protected long timestamp;// 动作的时间戳
	protected String actionId; //动作的Id
	private MSUserInfo msUserInfo = null; //动作所属用户信息
	/**
	 * When true, end reports the commit locally or sends the action remotely; when false, end only
	 * refreshes the drawer's item status.
	 */
	protected boolean needAsync = true;
	private final static String TAG = "MSAction";

	public  MSAction(MSPage page) {
		this.page = page;
	}
	
	public abstract int getType();
	
	protected abstract void onStart(Object param);//画图开始
	
	protected abstract void onDoing(Object param);//画图进行中
	
	protected abstract void onEnd(Object param);//画图结束
	
	protected void onInvalidate(Object param) {
	}

	protected abstract void onUndo(Object param);

	protected abstract void onRedo(Object param);

	protected abstract void onAsync(Object param);

	public MSGraphic getGraphic4Remote(){
		return null;
	}
	
	public abstract RectF updateStart();
	
	public abstract RectF updateDoing();
	
	public abstract RectF updateEnd();

	public abstract RectF updateUndo();

	public abstract RectF updateRedo();

	public RectF updateInvalidate() {
		return null;
	}
	
	public void release() {
	}
	
	/**
	 * Resets state to 1 from any state but 5, so after a later doing or start, end is no longer
	 * blocked by its repeat guard and can commit again.
	 */
	public void doing(Object param) {
		if (state == 5) {
			return;
		}
		
		state = 1;
		onDoing(param);
	}
	
	public void start(Object param) {
		if (state == 5) {
			return;
		}
		
		state = 1;
		onStart(param);
	}
	
	/**
	 * A second end on a committed action (state 2) returns before the hook and before any message,
	 * so repeated calls are a no-op.
	 */
	public void end(Object param) {
		if (state == 5) {
			return;
		}

		if (state == 2) {
			return;
		}

		// State is set before onEnd, so a hook that calls end again stops at the guard above
		// instead of looping.
		state = 2;
		onEnd(param);
		MSWBDrawerSendActionMsg fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS);
		MSWBDrawerSendActionMsg msWBDrawerSendActionMsg = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS);
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(fwbDrawerMessage);
			page.getDrawer().requestDraw(msWBDrawerSendActionMsg);
		}
		// Local mode takes priority: the action manager is told of the commit instead of a
		// SEND_REMOTE_ACTION message being posted. Neither path runs when needAsync is false.
		if (needAsync && GlobalDataManager.getInstance().isLocalMode()) {
			if (page.getActionManager() != null) {
				page.getActionManager().notifyLocalActionCommitted(this);
			}
		} else if (needAsync) {
			fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.SEND_REMOTE_ACTION);
			if (page.getDrawer() != null) {
				page.getDrawer().requestDraw(fwbDrawerMessage);
			}
		}
	}
	
	/**
	 * Sets state 5 whatever it was, even if already 5, so the hook and both status messages run on
	 * every call.
	 */
	public void invalidate(Object param) {
		state = 5;
		onInvalidate(param);
		MSWBDrawerSendActionMsg fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS);
		MSWBDrawerSendActionMsg msWBDrawerSendActionMsg = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS);
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(fwbDrawerMessage);
			page.getDrawer().requestDraw(msWBDrawerSendActionMsg);
		}
	}

	/**
	 * Unlike redo, undo leaves the state unchanged, so an undone action that had committed still
	 * counts as state 2 for end's guard.
	 */
	public void undo(Object param) {
		if (state == 5) {
			MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "undo state 为5");
			return;
		}

		onUndo(param);
		MSWBDrawerSendActionMsg fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS);
		MSWBDrawerSendActionMsg msWBDrawerSendActionMsg = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS);
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(fwbDrawerMessage);
			page.getDrawer().requestDraw(msWBDrawerSendActionMsg);
		}
	}

	public void redo(Object param) {
		if (state == 5) {
			return;
		}
		// State 4 takes the action out of state 2, so a later end passes the repeat guard again.
		state = 4;
		onRedo(param);
		MSWBDrawerSendActionMsg fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS);
		MSWBDrawerSendActionMsg msWBDrawerSendActionMsg = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS);
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(fwbDrawerMessage);
			page.getDrawer().requestDraw(msWBDrawerSendActionMsg);
		}
	}

	/**
	 * Leaves the state unchanged and refreshes only the clear-item status, not the undo/redo
	 * status.
	 */
	public void async(Object param) {
		if (state == 5) {
			return;
		}
		onAsync(param);
		MSWBDrawerSendActionMsg fwbDrawerMessage = new MSWBDrawerSendActionMsg(this, MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS);
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(fwbDrawerMessage);
		}
	}

	public String getId() {
		return this.actionId;
	}
	
	public MSPage getPage() {
		return this.page;
	}
	
	public int getState() {
		return this.state;
	}
	
	public void setId(String id) {
		this.actionId = id;
	}
	
	/**
	 * Writes any value directly, bypassing the checks that the transition methods apply.
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	public boolean isOKAction() {
		return true;
	}

	public boolean isNeedAsync() {
		return needAsync;
	}

	public void setNeedAsync(boolean needAsync) {
		this.needAsync = needAsync;
	}

	public MSUserInfo getUserInfo() {
		return msUserInfo;
	}

	public void setUserInfo(MSUserInfo msUserInfo) {
		this.msUserInfo = msUserInfo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
