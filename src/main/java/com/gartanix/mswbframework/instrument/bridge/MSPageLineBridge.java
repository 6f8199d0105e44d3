/*
 * Turns instrument drawing into ordinary page content. A line session creates an MSGraphicLine and
 * drives an MSActionDrawLine as the pointer moves, while an arc session commits one or two
 * MSGraphicArc objects through MSActionDrawArc when it ends. Each begin call reads the page, user
 * and pen style from the two providers, takes a mapper snapshot, and returns null when anything is
 * missing, so the caller keeps only instrument movement. Sessions ignore calls made after they end
 * or are canceled.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.action.MSActionDrawArc;
import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.gesture.MSGestureUtils;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.page.MSPage;

import java.util.HashMap;
import java.util.Map;

/**
 * 将工具绘制的直线和圆弧转换为标准 {@link MSGraphicLine} 和 {@link MSGraphicArc}，并通过现有 action 写入当前页。
 */
public class MSPageLineBridge implements MSInstrumentWhiteboardBridge {

    /**
     * Either provider may be null, and in that case every begin call returns null.
     */
    private final MSPageProvider pageProvider;
    private final MSLineStyleProvider styleProvider;

    private MSInstrumentCoordinateMapper coordinateMapper =
            MSInstrumentCoordinateMapper.IDENTITY;

    public MSPageLineBridge(@Nullable MSPageProvider pageProvider,
                            @Nullable MSLineStyleProvider styleProvider) {
        this.pageProvider = pageProvider;
        this.styleProvider = styleProvider;
    }

    public void setCoordinateMapper(@Nullable MSInstrumentCoordinateMapper coordinateMapper) {
        this.coordinateMapper = coordinateMapper == null ?
                MSInstrumentCoordinateMapper.IDENTITY : coordinateMapper;
    }

    @Override
    public boolean canStartDrawing(@Nullable MSInstrumentTouchData touchData) {
        // A null touch refuses drawing; otherwise the gesture utility decides from the contact
        // size alone.
        return touchData != null
                && MSGestureUtils.getInstance().canDrawWithInstrument(
                touchData.getTouchMajor());
    }

    @Override
    @Nullable
    public MSConstrainedLineSession beginLine(@NonNull PointF overlayStartPoint,
                                              @Nullable MSInstrumentTouchData touchData) {
        // 一次绘制对坐标、页面和线条样式锁定，避免绘制过程中转换状态发生变化。
        final MSInstrumentCoordinateMapper mapper = coordinateMapper.snapshot();
        // Every lookup runs before the checks below. A missing page, drawer, user or style, or a
        // style that makes no persistent line, yields null.
        final MSPage page = pageProvider == null ? null : pageProvider.getCurrentPage();
        final MSUserInfo userInfo = styleProvider == null ? null : styleProvider.getUserInfo();
        final MSLineStyleProfile style = resolveStyle(touchData);
        if (page == null || page.getDrawer() == null || userInfo == null
                || style == null || !style.canGeneratePersistentLine()) {
            return null;
        }

        final MSActionDrawLine action = (MSActionDrawLine) MSActionAppGenerator
                .generateAction(page, MSActionType.ACTION_DRAWLINE, userInfo.clone());
        final MSGraphicLine line = (MSGraphicLine) MSGraphicAppGenerator
                .generateGraphic(MSGraphicType.TYPE_LINE);
        // If either factory returns null, nothing has been added to the page yet, so returning
        // null leaves the page unchanged.
        if (action == null || line == null) {
            return null;
        }

        line.setUserInfo(userInfo.clone());
        line.setStrokeColor(style.getStrokeColor());
        line.setStrokeSize(style.getStrokeWidthPx());
        line.setStrokeSizeOrigin(style.getStrokeWidthOrigin());
        // Alpha is applied through the generic modify() map under the "alpha" key, while the other
        // style values have setters.
        Map<String, Object> styleProperties = new HashMap<>();
        styleProperties.put("alpha", style.getAlpha());
        line.modify(styleProperties);

        // 先把图形加入页面，再交给 action 绘制。
        page.getGraphicManager().addGraphic(line);
        action.setGraphic(line);

        final PointF whiteboardStart = mapper.overlayToWhiteboard(overlayStartPoint);
        line.setNameLabelStartPointF(whiteboardStart.x, whiteboardStart.y);
        // The action starts with start and end at the same point, a zero-length line that later
        // updates stretch.
        Map<String, Object> initialValues = points(whiteboardStart, whiteboardStart);
        action.start(initialValues);
        return new Session(action, whiteboardStart, mapper);
    }

    @Nullable
    private MSLineStyleProfile resolveStyle(@Nullable MSInstrumentTouchData touchData) {
        // Returns null for a refused touch, which makes beginLine return null; beginArc does not
        // run this check.
        if (styleProvider == null || !canStartDrawing(touchData)) return null;
        return styleProvider.getSmallPenStyle();
    }

    @Nullable
    @Override
    public MSLineStyleProfile getSmallPenStyle() {
        return styleProvider == null ? null : styleProvider.getSmallPenStyle();
    }

    @Nullable
    @Override
    public MSConstrainedArcSession beginArc(@NonNull PointF overlayCenterPoint,
                                            @NonNull PointF overlayStartPoint) {
        return beginArc(overlayCenterPoint, overlayStartPoint, getSmallPenStyle());
    }

    @Nullable
    @Override
    public MSConstrainedArcSession beginArc(@NonNull PointF overlayCenterPoint,
                                            @NonNull PointF overlayStartPoint,
                                            @Nullable MSLineStyleProfile lockedStyle) {
        // 锁定用户、页面、样式和坐标映射快照，之后画板尺寸或用户状态变化不会改变本弧线。
        final MSInstrumentCoordinateMapper mapper = coordinateMapper.snapshot();
        final MSPage page = pageProvider == null ? null : pageProvider.getCurrentPage();
        final MSUserInfo user = styleProvider == null ? null : styleProvider.getUserInfo();
        // Unlike beginLine, no touch check happens here; the locked style alone decides, so a null
        // style ends the call.
        final MSLineStyleProfile style = lockedStyle;
        if (page == null || page.getDrawer() == null || user == null || style == null
                || !style.canGeneratePersistentLine()) {
            return null;
        }
        final MSUserInfo userInfo = user.clone();
        // Center and start are mapped once here, so every arc that this session commits uses the
        // same geometry.
        final PointF center = mapper.overlayToWhiteboard(overlayCenterPoint);
        final PointF start = mapper.overlayToWhiteboard(overlayStartPoint);

        return new MSConstrainedArcSession() {
            private boolean finished;

            @Override
            public void end(float sweepDegrees) {
                // The single-angle form commits only the clockwise arc, because a
                // counter-clockwise sweep of 0 is below the threshold.
                end(sweepDegrees, 0f);
            }

            @Override
            public void end(float clockwiseSweepDegrees, float counterClockwiseSweepDegrees) {
                if (finished) return;
                finished = true;
                // 先提交顺时针弧；逆时针扫过的角度足够大时再提交一段反向弧。
                commit(clockwiseSweepDegrees);
                // The counter-clockwise sweep arrives as a positive number and is negated, so its
                // arc turns the other way from the same start point.
                if (counterClockwiseSweepDegrees >= 0.5f) {
                    commit(-counterClockwiseSweepDegrees);
                }
            }

            private void commit(float sweepDegrees) {
                // Sweeps under half a degree in either direction are dropped, so a tiny movement
                // adds no arc.
                if (Math.abs(sweepDegrees) < 0.5f) return;
                final MSActionDrawArc action = (MSActionDrawArc) MSActionAppGenerator
                        .generateAction(page, MSActionType.ACTION_DRAWARC, userInfo.clone());
                final MSGraphicArc arc = (MSGraphicArc) MSGraphicAppGenerator
                        .generateGraphic(MSGraphicType.TYPE_ARC);
                if (action == null || arc == null) return;
                arc.setUserInfo(userInfo.clone());
                arc.setPureArc(true);
                arc.setStrokeColor(style.getStrokeColor());
                arc.setStrokeSize(style.getStrokeWidthPx());
                arc.setStrokeSizeOrigin(style.getStrokeWidthOrigin());
                arc.setAlpha(style.getAlpha());
                arc.setCenterPoint(new PointF(center.x, center.y));
                arc.setStartPoint(new PointF(start.x, start.y));
                arc.setRotation(sweepDegrees);
                // The end point rotates the start direction by the sweep at the start's distance.
                // With center (0,0), start (10,0) and sweep 90, the angles are 0 and π/2, giving
                // an end point of about (0,10).
                final double startRadians = Math.atan2(start.y - center.y, start.x - center.x);
                final double endRadians = startRadians + Math.toRadians(sweepDegrees);
                final PointF radius = new PointF(start.x - center.x, start.y - center.y);
                final float radiusLength = radius.length();
                arc.setEndPoint(new PointF(
                        center.x + (float) Math.cos(endRadians) * radiusLength,
                        center.y + (float) Math.sin(endRadians) * radiusLength));
                page.getGraphicManager().addGraphic(arc);
                action.setGraphic(arc);
                // Start and end run back to back with no values, committing the arc in one step
                // with no intermediate updates.
                action.start(null);
                action.end(null);
            }

            @Override
            public void cancel() {
                // This only blocks later end() calls; nothing is added to the page before end(),
                // so there is nothing to remove.
                finished = true;
            }
        };
    }

    /**
     * Fresh PointF copies go into the map, so the action never shares the session's start point or
     * the mapper's result objects.
     */
    private static Map<String, Object> points(PointF start, PointF end) {
        Map<String, Object> values = new HashMap<>();
        values.put("start", new PointF(start.x, start.y));
        values.put("end", new PointF(end.x, end.y));
        return values;
    }

    private final class Session implements MSConstrainedLineSession {

        private final MSActionDrawLine action;
        private final PointF start;
        private final MSInstrumentCoordinateMapper mapper;

        private boolean finished;

        private Session(MSActionDrawLine action, PointF start,
                        MSInstrumentCoordinateMapper mapper) {
            this.action = action;
            this.start = start;
            this.mapper = mapper;
        }

        @Override
        public void update(@NonNull PointF overlayEndPoint) {
            if (finished) return;
            // Each update maps with the locked mapper, so a mapper set on the bridge during the
            // drag is not used.
            PointF end = mapper.overlayToWhiteboard(overlayEndPoint);
            action.doing(points(start, end));
        }

        @Override
        public void end(@NonNull PointF overlayEndPoint) {
            if (finished) return;
            // The final point is applied before finished is set, because update() returns early
            // once finished is true.
            update(overlayEndPoint);
            finished = true;
            action.end(null);
        }

        @Override
        public void cancel() {
            // Once ended or canceled, the session ignores cancel, so invalidate(null) runs at most
            // once and never after end(null).
            if (finished) return;
            finished = true;
            action.invalidate(null);
        }
    }
}
