/*
 * Gives each kind of action a distinct int code by post-incrementing the shared counter
 * CURRENT_ACTIONTYPE as the static fields initialize in declaration order. Codes depend only on
 * position: inserting, removing or reordering a field renumbers every field after it. No field is
 * a compile-time constant, because every initializer reads and bumps the counter, so none can
 * serve as a switch case label; compare codes with if or equality tests instead, as against the
 * value getType() returns.
 */
package com.gartanix.mswbframework.action;

public class MSActionType {
    /**
     * Starts at 0; once the class is initialized it holds 72, one past the last code handed out.
     */
    public static int CURRENT_ACTIONTYPE = 0;
    /**
     * First code assigned: ACTION_DRAWTRACE is 0 and ACTION_COPY, ten fields on, is 9.
     */
    public static final int ACTION_DRAWTRACE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RECTERASURE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_CLEARALL = CURRENT_ACTIONTYPE++;
    public static final int ACTION_SCALEALL = CURRENT_ACTIONTYPE++;
    public static final int ACTION_TRANSLATEALL = CURRENT_ACTIONTYPE++;
    public static final int ACTION_TRANSFORMALL = CURRENT_ACTIONTYPE++;
    public static final int ACTION_SELECT = CURRENT_ACTIONTYPE++;
    public static final int ACTION_TRANSFORMGRAPHIC = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DELETE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_COPY = CURRENT_ACTIONTYPE++;

    /**
     * Numbering carries on without gaps: ACTION_DRAWPIC is 10 and ACTION_LINEERASURE is 11.
     */
    public static final int ACTION_DRAWPIC = CURRENT_ACTIONTYPE++;
    public static final int ACTION_LINEERASURE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_FQTRANSFORMGRAPHIC = CURRENT_ACTIONTYPE++;
    /**
     * From here through ACTION_COPYANDTRANSFORM the fields are static but not final, so unlike the
     * others they can be reassigned after initialization; they still take the next codes, 13 to
     * 25.
     */
    public static int ACTION_FQSELECT = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWLINE = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWARROWLINE = CURRENT_ACTIONTYPE++;
    public static int ACTION_SIMPLEDASHLINE = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWCIRCLE = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWOVAL = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWRECT = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWOBLONG = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWEQUILATERALTRIANGLE = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWEQUILATERALHEXAGON = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWEQUILATERALTRAPEZOID = CURRENT_ACTIONTYPE++;
    public static int ACTION_DRAWPARALLELOGRAM = CURRENT_ACTIONTYPE++;

    public static int ACTION_COPYANDTRANSFORM = CURRENT_ACTIONTYPE++;

    /**
     * Final fields resume here with code 26.
     */
    public static final int ACTION_MODIFYGRAPHIC = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWGRID = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWARC = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWPROTRACTOR = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWRULER = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAW_STRAIGHTRULERTAG = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DRAW_TRIANGLERULERTAG = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWTAG_TRANSFORM = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWGRID_ADDORDELETE = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWCUBE = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWCYLINDER = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWCONE = CURRENT_ACTIONTYPE++;

    public static final int ACTION_ENLARGGRID = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RULER_STRAIGHT = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RULER_STRETCH = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RULER_PROTRACTORROTATE = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWTEXT = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAW3DCIRCLE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DRAWHALF3DCIRCLE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DRAW3DTRIANGLE = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAW3DPYRAMID = CURRENT_ACTIONTYPE++;
    /**
     * Also non-final; gets code 47, between ACTION_DRAW3DPYRAMID at 46 and
     * ACTION_ROATE_RECTERASURE at 48.
     */
    public static int ACTION_DRAWTRIANGLE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_ROATE_RECTERASURE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DRAW_MINDMAP = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DELETE_MINDMAPNODE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_ADD_MINDMAPNODE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_ENLARGE_MINDMAPNODE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_NOTE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_SHOWORHIDE_CHILDMINDMAP = CURRENT_ACTIONTYPE++;
    public static final int ACTION_SHOWMINDMAP_STATE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_NORMAL_TRACE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RULER_COMPASS = CURRENT_ACTIONTYPE++;
    public static final int ACTION_ROTATE_COMPASSFOOT1 = CURRENT_ACTIONTYPE++;
    public static final int ACTION_ROTATE_COMPASS = CURRENT_ACTIONTYPE++;
    public static final int ACTION_NEWPAGE = CURRENT_ACTIONTYPE++;

    /**
     * Code 61, the type reported by MSActionUndo4Remote.
     */
    public static final int ACTION_UNDO = CURRENT_ACTIONTYPE++;

    /**
     * Code 62.
     */
    public static final int ACTION_REDO = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWPENTAGON = CURRENT_ACTIONTYPE++;
    public static final int ACTION_DRAWRHOMBUS = CURRENT_ACTIONTYPE++;

    public static final int ACTION_DRAWCAPSULERECT = CURRENT_ACTIONTYPE++;

    public static final int ACTION_RECOGNIZE_DRAWTRACE = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RECOGNIZE_TEXT = CURRENT_ACTIONTYPE++;
    public static final int ACTION_COMPATIBILITY = CURRENT_ACTIONTYPE++;
    public static final int ACTION_RECOGNIZE_AI_PIC_DRAWTRACE=CURRENT_ACTIONTYPE++;
    public static final int ACTION_RECOGNIZE_SHAPE=CURRENT_ACTIONTYPE++;
    /**
     * Last code handed out, 71; a new kind added below this line gets 72.
     */
    public static final int ACTION_DRAWTRACE_BEFORERECOGNIZE=CURRENT_ACTIONTYPE++;
}
