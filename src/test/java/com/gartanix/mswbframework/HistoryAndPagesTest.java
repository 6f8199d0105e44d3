package com.gartanix.mswbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gartanix.mswbframework.action.MSActionClearAll;
import com.gartanix.mswbframework.action.MSActionManager;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.action.MSClearAllEnum;
import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageRemovalResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryAndPagesTest {
    @Rule
    public BoardRule board = new BoardRule();

    private MSGraphic stroke(float y) {
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        board.drag(40, y, 360, y);
        return board.page().getGraphicManager().getGraphics().get(board.page().getGraphicManager().getGraphics().size() - 1);
    }

    @Test
    public void undoRedoStacksAndNewActionDropsRedo() {
        MSGraphic a = stroke(60);
        MSGraphic b = stroke(120);
        MSActionManager actions = board.page().getActionManager();
        assertTrue(actions.undoAction().isSuccess());
        board.idle();
        assertTrue(a.isAvailable());
        assertFalse(b.isAvailable());
        assertEquals(1, actions.getRedoActions().size());
        assertTrue(actions.redoAction().isSuccess());
        board.idle();
        assertTrue(b.isAvailable());
        assertFalse(actions.redoAction().isSuccess());

        actions.undoAction();
        board.idle();
        stroke(180);
        assertTrue(actions.getRedoActions().isEmpty());
        assertEquals(2, actions.getUndoActions().size());
        assertEquals(2, board.visible().size());
    }

    private void clear(MSClearAllEnum type) {
        // as the SDK's view model runs a clear: start, doing and end at once
        MSActionClearAll clear = (MSActionClearAll) MSActionAppGenerator.generateAction(board.page(),
                MSActionType.ACTION_CLEARALL, GlobalDataManager.getInstance().getCurrentUserInfo());
        clear.setActionClearAllType(type);
        clear.start(null);
        clear.doing(null);
        clear.end(null);
        board.idle();
    }

    @Test
    public void clearSelfOtherAndAll() {
        MSGraphic mine = stroke(60);
        board.dispatcher.setUserInfo(new MSUserInfo("u2", MSRoleType.Participant, false, "other"));
        board.dispatcher.updateUserInfo();
        MSGraphic theirs = stroke(120);
        assertEquals("u2", theirs.getUserInfo().getMzNumber());

        clear(MSClearAllEnum.fromCode(MSClearAllEnum.SELF_TYPE.getCode()));
        assertFalse(mine.isAvailable());
        assertTrue(theirs.isAvailable());
        board.page().getActionManager().undoAction();
        board.idle();
        assertTrue(mine.isAvailable());

        clear(MSClearAllEnum.OTHER_TYPE);
        assertTrue(mine.isAvailable());
        assertFalse(theirs.isAvailable());

        clear(MSClearAllEnum.ALL_TYPE);
        assertTrue(board.visible().isEmpty());
        assertEquals(board.blank, board.inkOnScreen());
    }

    @Test
    public void pagesAddSelectAndRemove() {
        MSGraphic first = stroke(60);
        MSPage page0 = board.page();
        MSPage page1 = board.pageManager.generatePage();
        assertTrue(board.pageManager.selectPage(1));
        board.idle();
        assertEquals(board.blank, board.inkOnScreen());
        stroke(120);
        assertEquals(1, page1.getGraphicManager().getGraphics().size());
        assertEquals(1, page0.getGraphicManager().getGraphics().size());

        // removing the active last page selects the one before it
        MSPageRemovalResult removed = board.pageManager.removePage(1);
        board.idle();
        assertTrue(removed.isSuccess());
        assertEquals(page1.getId(), removed.getRemovedPageId());
        assertSame(page0, board.page());
        assertTrue(first.isAvailable());
        assertTrue(board.inkOnScreen() > board.blank);
        assertFalse(board.pageManager.removePage(1).isSuccess());

        // removing the only page leaves a fresh empty one
        removed = board.pageManager.removePage(0);
        board.idle();
        assertEquals(1, board.pageManager.getPageCount());
        assertNotEquals(page0.getId(), board.page().getId());
        assertEquals(removed.getAddedPageId(), board.page().getId());
        assertEquals(board.blank, board.inkOnScreen());
    }
}
