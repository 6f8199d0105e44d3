/*
 * Builds a regular pentagon whose top vertex sits at the drag's start point and whose size comes
 * from the start-to-end distance. It steps the shape through start, doing, end, async, undo, redo
 * and invalidate by posting MSWBDrawerDrawPentagonMsg messages that carry this action. onStart
 * copies the points and computes the vertices at once. onDoing only swaps the points under
 * pointLock, and updateDoing recomputes the five vertices from copies taken under the same lock. A
 * local drawing gets a hidden name label in onStart that onEnd reveals, while in remote mode
 * onAsync creates a visible label; setGraphic must supply the pentagon before any lifecycle or
 * update call.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawPentagonMsg;

import java.util.Map;

public class MSActionDrawPentagon extends MSAction {


    /**
     * 图形的起点
     */
    private PointF startPoint;

    /**
     * 图形的终点
     */
    private PointF endPoint;

    /**
     * 五边形
     */
    private MSGraphicPentagon graphicPentagon;

    /**
     * 五边形名称
     */
    protected MSGraphicNameLabel graphicNameLabel;

    /**
     * 针对通过定点监听获取的点的锁对象
     *
     */
    private final Object pointLock = new Object();

    /**
     * MSActionDrawPentagon构造函数
     *
     */
    public MSActionDrawPentagon(MSPage msPage) {
        super(msPage);

    }

    /**
     * Writes both screen and normalized vertices into graphicPentagon. Only the distance matters,
     * not the direction: the centre is placed r below the start point. A zero-length drag gives r
     * = 0, and all five vertices collapse onto the start point.
     */
    private void calculatePentagonWithPoint(PointF startPoint, PointF endPoint) {
        double r;

        // 外接圆半径：起点到终点的距离除以 2*cos(36°)
        r = distance(startPoint, endPoint) / (2 * Math.cos(0.6283185307179586));
        // Vertex 0, at -90 degrees, lands exactly on the start point. For start (100,100) and end
        // (100,261.8), distance 161.8 gives r ≈ 100 and centre (100,200). Vertices follow at 72
        // degree steps and, with y growing downward, run clockwise on screen; vertex 1 is about
        // (195.1,169.1).
        float centerX = startPoint.x;
        float centreY = (float) (startPoint.y + r);
        double startAngle = Math.toRadians(-90);

        PointF[] vertex = new PointF[5];
        for (int i = 0; i < vertex.length; i++) {
            double angle = startAngle + i * (Math.PI * 2 / 5);
            float x = (float) (centerX + r * Math.cos(angle));
            float y = (float) (centreY + r * Math.sin(angle));
            vertex[i] = new PointF(x, y);
        }
//        设置当前真实坐标系下的五个点
        graphicPentagon.setPentagonPoints(vertex[0], vertex[1], vertex[2], vertex[3], vertex[4]);
//        计算原图坐标系下的五个点并且赋值给GraphicPentagon
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        // Normalized vertices divide by the drawer's width and height, so (100,100) on a 1000x500
        // drawer becomes (0.1,0.2).
        PointF oriPointF1 = new PointF(vertex[0].x / globalDataManager.getDrawerWidth(), vertex[0].y / globalDataManager.getDrawerHeight());
        PointF oriPointF2 = new PointF(vertex[1].x / globalDataManager.getDrawerWidth(), vertex[1].y / globalDataManager.getDrawerHeight());
        PointF oriPointF3 = new PointF(vertex[2].x / globalDataManager.getDrawerWidth(), vertex[2].y / globalDataManager.getDrawerHeight());
        PointF oriPointF4 = new PointF(vertex[3].x / globalDataManager.getDrawerWidth(), vertex[3].y / globalDataManager.getDrawerHeight());
        PointF oriPointF5 = new PointF(vertex[4].x / globalDataManager.getDrawerWidth(), vertex[4].y / globalDataManager.getDrawerHeight());
        graphicPentagon.setPentagonOriginPoints(oriPointF1, oriPointF2, oriPointF3, oriPointF4, oriPointF5);

    }

    /**
     * Plain Euclidean distance, computed in double to feed the radius formula.
     */
    private double distance(PointF pointF1, PointF pointF2) {
        double dx = pointF1.x - pointF2.x;
        double dy = pointF1.y - pointF2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public MSGraphicPentagon getGraphic() {
        return graphicPentagon;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWPENTAGON;
    }


    /**
     * 创建并发送MSWBDrawerMessage消息报文
     *
     * @param messageType 消息类型
     */
    private void sendFWBDrawerMessage(int messageType) {
        // The message carries this action. Remote drawer mode is set when isRemoteMode or
        // isCacheMsg is true, and it is left at the default when there is no user info.
        MSWBDrawerDrawPentagonMsg message = new MSWBDrawerDrawPentagonMsg(this, messageType);
        if (getUserInfo() != null)
            message.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());

        // With no drawer attached the message is dropped.
        if (page.getDrawer() != null)
            page.getDrawer().requestDraw(message);
    }


    @Override
    protected void onAsync(Object paramObject) {
        // Ends the operation. In remote mode only, it also makes sure a label exists and is shown;
        // onStart never creates one in that mode.
        graphicPentagon.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_END);

        if (getUserInfo().isRemoteMode()) {
//            创建名称标签
            if (graphicNameLabel == null) {
                // The remote label is placed at the pentagon's own label start point and made
                // available immediately; an existing label is reused, and a null result skips
                // NAMELABEL_ADD.
                MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(graphicPentagon.getNameLabelStartPointF(), getUserInfo(), page);
                if (msGraphicNameLabel == null)
                    return;

                //参数赋值
                //这点与本地有差异
                setGraphicNameLabel(msGraphicNameLabel);

                msGraphicNameLabel.setParentGraphicId(graphicPentagon.getId());
                msGraphicNameLabel.setAvailable(true);
            }
            //更新名称标签
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());

            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onDoing(Object paramObject) {
        // Non-Map input is ignored. Either key may be absent, and the stored references are
        // swapped under pointLock; the vertices are recomputed in updateDoing, not here.
        if (!(paramObject instanceof Map)) {
            return;
        }
        Map map = (Map) paramObject;

        synchronized (pointLock) {
            if (map.containsKey("start")) {
                startPoint = (PointF) map.get("start");
            }
            if (map.containsKey("end")) {
                endPoint = (PointF) map.get("end");
            }
        }
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_DOING);
    }

    @Override
    protected void onEnd(Object paramObject) {
        // Only isRemoteMode stops the label step, so in cache-message mode a label is revealed
        // only if onStart created one, and onStart never does in that mode.
        graphicPentagon.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_END);

//是否为远程回放模式
        if (getUserInfo().isRemoteMode())
            return;
        if (graphicNameLabel != null) {
            //名称标签可用
            graphicNameLabel.setAvailable(true);
            //更新名称标签开始时间戳
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());

            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onInvalidate(Object paramObject) {
        graphicPentagon.setOperationRunning(false);
        // After INVALIDATE is posted, the action and both graphics are taken off the page.
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_INVALIDATE);

//移除Action
        page.getActionManager().removeAction(this);
//移除名称标签和图形
        page.getGraphicManager().removeGraphic(graphicNameLabel);
        page.getGraphicManager().removeGraphic(graphicPentagon);

    }

    @Override
    protected void onRedo(Object paramObject) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_REDO);
    }

    @Override
    protected void onStart(Object paramObject) {
        // Both start and end are required; otherwise the call returns early without computing
        // vertices or posting START.
        if (!(paramObject instanceof Map)) {
            return;
        }
        Map map = (Map) paramObject;
        if (!(map.containsKey("start") && map.containsKey("end")))
            return;
//        获取MousePoint点的起点和终点，然后将这个点赋值给ActionDrawPentagon中
        PointF s, e;
        s = (PointF) map.get("start");
        e = (PointF) map.get("end");

        // Copies keep the shape independent of the caller's PointF objects, unlike onDoing, which
        // stores the references it receives.
        startPoint = new PointF(s.x, s.y);
        endPoint = new PointF(e.x, e.y);

//        根据起点和终点计算五边形的五个点
        calculatePentagonWithPoint(startPoint, endPoint);


        // The vertices are already set before START is posted, so the message's action carries the
        // initial pentagon.
        graphicPentagon.setOperationRunning(true);
        //消息传递
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_START);

//        本地绘制，创建名称标签，相对回放功能具机可以省略
        if (getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg())
            return;

        //本地绘制独有的，创建auction的graphic的名称标签对象，这一步在接收远程消息时可以省略
        if (graphicNameLabel == null) {
            // The local label is anchored at the raw start point s and stays hidden until onEnd
            // makes it available.
            MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(s, getUserInfo(), page);
            if (msGraphicNameLabel == null)
                return;

            //参数赋值
            setGraphicNameLabel(msGraphicNameLabel);
            msGraphicNameLabel.setParentGraphicId(graphicPentagon.getId());
            msGraphicNameLabel.setAvailable(false);
        }

    }

    @Override
    protected void onUndo(Object paramObject) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWPENTAGON_UNDO);

    }

    public void setGraphic(MSGraphicPentagon graphic) {
        this.graphicPentagon = graphic;
    }

    @Override
    public RectF updateDoing() {
        RectF rectF;
        rectF = graphicPentagon.getBound();
        PointF s, e;
        s = e = null;
        // Copies are taken under pointLock so a concurrent onDoing cannot change a point halfway
        // through, and the trigonometry runs outside the lock.
        synchronized (pointLock) {
            if (startPoint != null)
                s = new PointF(startPoint.x, startPoint.y);
            if (endPoint != null)
                e = new PointF(endPoint.x, endPoint.y);
        }
        if (s != null && e != null) {
            calculatePentagonWithPoint(s, e);
            // The result covers the old bound and the freshly computed one, so both outlines fall
            // inside it.
            rectF.union(graphicPentagon.getBound());
        }
        return rectF;
    }

    @Override
    public RectF updateEnd() {
        // The page thumbnail is marked dirty on end, undo, redo and invalidate.
        page.getPageThumbnail().dirtyThumbnail();
        return graphicPentagon.getBound();
    }

    @Override
    public RectF updateInvalidate() {
        // Hides the pentagon and returns its bound, or an empty RectF when none was set; the name
        // label is left as it is.
        page.getPageThumbnail().dirtyThumbnail();
        RectF rectF = new RectF();
        if (graphicPentagon != null) {
            graphicPentagon.setAvailable(false);
            rectF.union(graphicPentagon.getBound());
        }
        return rectF;
    }

    @Override
    public RectF updateRedo() {
        // Only the pentagon is made visible again; the label's availability is untouched here.
        page.getPageThumbnail().dirtyThumbnail();
        RectF rectF = new RectF();
        if (graphicPentagon != null) {
            graphicPentagon.setAvailable(true);
            rectF.union(graphicPentagon.getBound());
        }
        return rectF;
    }

    @Override
    public RectF updateStart() {
        return graphicPentagon.getBound();
    }

    @Override
    public RectF updateUndo() {
        // Hides both the pentagon and its label and returns the union of their bounds, skipping
        // any that are null.
        page.getPageThumbnail().dirtyThumbnail();
        RectF rectF = new RectF();
        if (graphicPentagon != null) {
            graphicPentagon.setAvailable(false);
            rectF.union(graphicPentagon.getBound());
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            rectF.union(graphicNameLabel.getBound());
        }
        return rectF;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }
}
