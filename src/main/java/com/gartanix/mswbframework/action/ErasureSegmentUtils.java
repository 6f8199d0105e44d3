/*
 * Splits erasable graphics wherever they overlap a set of erasure rectangles and turns the
 * surviving runs into new graphics. Freehand traces are sampled in world coordinates along each
 * segment; when a sample crosses into or out of a rectangle, bisection finds the crossing and the
 * fragment point is taken from the matching local coordinates. Shapes are first turned into
 * world-space point strokes, then sampled at a fixed step without refinement. Each source that is
 * hit goes into deletedOut and is marked unavailable. Each run of two or more points becomes a new
 * graphic, recorded in createdOut and, when the map is given, under its source. Traces are always
 * handled before shapes within one call.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.gesture.LineType;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.MSGraphicEllipse;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.graphic.MSGraphicPolygon;
import com.gartanix.mswbframework.graphic.MSGraphicPolyline;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ErasureSegmentUtils {
    /**
     * Number of points sampled around a circle or ellipse before the first point is repeated to
     * close it; sampleEllipse raises any value below 8 to 8.
     */
    private static final int CURVE_SAMPLE = 72;
    /**
     * Smallest gap kept between consecutive shape points, compared squared in addPointIfNeeded; a
     * sample within 0.35 of the last kept point is dropped.
     */
    private static final float MIN_POINT_DISTANCE = 0.35f;
    /**
     * Fixed spacing of shape samples: a 10-unit edge gives ceil(10 / 2) = 5 steps, so 6 samples
     * including both ends.
     */
    private static final float SEGMENT_SAMPLE_STEP = 2f;
    /**
     * Bisection rounds per crossing; 8 halvings narrow the crossing to 1/256 of one sample gap.
     */
    private static final int TRACE_BOUNDARY_REFINE_STEPS = 8;
    /**
     * Warm-up points are only inserted when the end segment of a fragment is at least this long.
     */
    private static final float TRACE_EDGE_STABILIZE_MIN_LEN = 2.5f;
    /**
     * The two warm-up points sit at 25% and 50% of the way along the end segment.
     */
    private static final float TRACE_EDGE_STABILIZE_T1 = 0.25f;
    private static final float TRACE_EDGE_STABILIZE_T2 = 0.5f;
    /**
     * Smallest gap kept between consecutive trace points in addPenPointIfNeeded; it is much finer
     * than the shape value, so bisected cut points near a sample survive.
     */
    private static final float TRACE_MIN_POINT_DISTANCE = 0.05f;
    /**
     * Trace sample spacing grows with segment length; resolveTraceSampleStep picks one of these
     * three steps.
     */
    private static final float TRACE_SAMPLE_STEP_SHORT = 0.8f;
    private static final float TRACE_SAMPLE_STEP_MEDIUM = 1.2f;
    private static final float TRACE_SAMPLE_STEP_LONG = 2f;
    /**
     * A fragment end within this distance of the source's first or last point counts as an
     * original stroke end rather than a cut.
     */
    private static final float TRACE_SOURCE_ENDPOINT_EPS = 0.75f;

    private ErasureSegmentUtils() {
    }

    /**
     * With a null or empty rect list, no output set is touched. deletedOut and createdOut are
     * written without null checks, while createdBySourceOut may be null. Both passes write into
     * the same output collections.
     */
    static void splitCandidates(Set<MSGraphic> traceCandidates,
                                Set<MSGraphic> shapeCandidates,
                                List<RectF> erasureRects,
                                Set<MSGraphic> deletedOut,
                                Set<MSGraphic> createdOut,
                                Map<MSGraphic, List<MSGraphic>> createdBySourceOut) {
        if (erasureRects == null || erasureRects.isEmpty()) {
            return;
        }

        splitTraceCandidates(traceCandidates, erasureRects, deletedOut, createdOut, createdBySourceOut);
        splitShapeCandidates(shapeCandidates, erasureRects, deletedOut, createdOut, createdBySourceOut);
    }

    private static void splitTraceCandidates(Set<MSGraphic> traceCandidates,
                                             List<RectF> erasureRects,
                                             Set<MSGraphic> deletedOut,
                                             Set<MSGraphic> createdOut,
                                             Map<MSGraphic, List<MSGraphic>> createdBySourceOut) {
        if (traceCandidates == null || traceCandidates.isEmpty()) {
            return;
        }

        // The index copies the non-empty rects and keeps their union, so most points and segments
        // can be rejected with a single bounds test.
        ErasureRectIndex erasureIndex = new ErasureRectIndex(erasureRects);
        if (!erasureIndex.hasRects()) {
            return;
        }

        for (MSGraphic candidate : traceCandidates) {
            if (!(candidate instanceof MSGraphicTrace)) {
                continue;
            }

            MSGraphicTrace sourceTrace = (MSGraphicTrace) candidate;
            RectF sourceBound = sourceTrace.getBound();
            // A trace whose bound misses the union of all rects cannot be hit. A null bound does
            // not skip the trace; it goes on to full sampling.
            if (sourceBound != null && !erasureIndex.intersects(sourceBound)) {
                continue;
            }

            // Fragments are built from localPoints, and the erasure tests use worldPoints; index i
            // in both lists refers to the same input point.
            TraceSplitData splitData = resolveTracePointsForSplit(sourceTrace);
            if (splitData == null || splitData.localPoints.size() < 2 || splitData.worldPoints.size() < 2) {
                continue;
            }

            List<PenPoint> localPoints = splitData.localPoints;
            List<PenPoint> worldPoints = splitData.worldPoints;
            // Both lists come from the same filtered input, so the smaller size only guards
            // against a mismatch.
            int segmentCount = Math.min(localPoints.size(), worldPoints.size());
            if (segmentCount < 2) {
                continue;
            }

            // current grows the run being kept and is shared across segment boundaries, so a
            // stroke stays in one fragment until it enters a rectangle. fragments collects each
            // finished run.
            boolean hasEraseHit = false;
            List<PenPoint> current = new ArrayList<>();
            List<List<PenPoint>> fragments = new ArrayList<>();
            for (int i = 0; i < segmentCount - 1; i++) {
                PenPoint localP1 = localPoints.get(i);
                PenPoint localP2 = localPoints.get(i + 1);
                PenPoint worldP1 = worldPoints.get(i);
                PenPoint worldP2 = worldPoints.get(i + 1);
                boolean segmentHitErasure = appendTraceSegmentBySampling(
                        localP1,
                        localP2,
                        worldP1,
                        worldP2,
                        erasureIndex,
                        current,
                        fragments
                );
                if (segmentHitErasure) {
                    hasEraseHit = true;
                }
            }
            // Keeps the tail run after the last segment, since the per-segment code only flushes
            // on entering an erased area.
            flushPenFragment(current, fragments);

            // An untouched trace stays as it is, and the points gathered for it are discarded.
            if (!hasEraseHit) {
                continue;
            }

            // The source is recorded and disabled even if no fragment survives, for example when
            // every point lay inside a rectangle.
            deletedOut.add(sourceTrace);
            sourceTrace.setAvailable(false);

            for (List<PenPoint> fragment : fragments) {
                if (fragment.size() < 2) {
                    continue;
                }

                // Fragment points are local coordinates; createTraceFragment gives them the
                // source's matrix.
                MSGraphicTrace splitTrace = createTraceFragment(sourceTrace, fragment);
                if (splitTrace != null) {
                    registerCreatedFragment(sourceTrace, splitTrace, createdOut, createdBySourceOut);
                }
            }
        }
    }

    private static void splitShapeCandidates(Set<MSGraphic> shapeCandidates,
                                             List<RectF> erasureRects,
                                             Set<MSGraphic> deletedOut,
                                             Set<MSGraphic> createdOut,
                                             Map<MSGraphic, List<MSGraphic>> createdBySourceOut) {
        if (shapeCandidates == null || shapeCandidates.isEmpty()) {
            return;
        }

        // Each shape's own outline is rebuilt in world coordinates, so no index is needed; the
        // rect list is scanned per sample.
        for (MSGraphic candidate : shapeCandidates) {
            List<List<PointF>> strokeGroups = buildStrokesForGraphic(candidate);
            // Types without a stroke builder, such as traces, give an empty list and are skipped
            // here.
            if (strokeGroups == null || strokeGroups.isEmpty()) {
                continue;
            }

            boolean hasEraseHit = false;
            List<List<PointF>> allFragments = new ArrayList<>();
            for (List<PointF> stroke : strokeGroups) {
                if (stroke == null || stroke.size() < 2) {
                    continue;
                }

                // A fresh run per stroke keeps fragments from different strokes apart. Within a
                // stroke the run carries across segments, and the repeated joint sample is dropped
                // by addPointIfNeeded at distance 0.
                List<PointF> current = new ArrayList<>();
                for (int i = 0; i < stroke.size() - 1; i++) {
                    PointF p1 = stroke.get(i);
                    PointF p2 = stroke.get(i + 1);
                    boolean segmentHitErasure = appendSegmentBySampling(p1, p2, erasureRects, current, allFragments);
                    if (segmentHitErasure) {
                        hasEraseHit = true;
                    }
                }
                // Flushing after each stroke keeps its tail, and that tail never joins the next
                // stroke.
                flushPointFragment(current, allFragments);
            }

            if (!hasEraseHit) {
                continue;
            }

            // As with traces, a hit shape is removed even if every fragment is dropped.
            deletedOut.add(candidate);
            candidate.setAvailable(false);

            for (List<PointF> fragment : allFragments) {
                if (fragment.size() < 2) {
                    continue;
                }

                MSGraphic splitGraphic = createGraphicFragment(candidate, fragment);
                if (splitGraphic != null) {
                    registerCreatedFragment(candidate, splitGraphic, createdOut, createdBySourceOut);
                }
            }
        }
    }

    /**
     * Arrow lines are checked first so their fragments can keep arrowheads. Lines, and any
     * fragment of exactly two points (such as a polygon edge cut down to two samples), become
     * straight lines. Everything else becomes a polyline.
     */
    private static MSGraphic createGraphicFragment(MSGraphic source, List<PointF> fragment) {
        if (source instanceof MSGraphicArrowLine) {
            return createArrowLineFragment((MSGraphicArrowLine) source, fragment);
        }
        if (source instanceof MSGraphicLine || (fragment != null && fragment.size() == 2)) {
            return createLineFragment(source, fragment);
        }
        return createPolylineFragment(source, fragment);
    }

    /**
     * Only runs of two or more points become fragments; a lone point is discarded. current is
     * always cleared, and a copy is stored because current is reused.
     */
    private static void flushPenFragment(List<PenPoint> current, List<List<PenPoint>> fragments) {
        if (current.size() >= 2) {
            fragments.add(new ArrayList<>(current));
        }
        current.clear();
    }

    /**
     * Same rule for shape points: store a copy only if there are at least two, then always clear.
     */
    private static void flushPointFragment(List<PointF> current, List<List<PointF>> fragments) {
        if (current.size() >= 2) {
            fragments.add(new ArrayList<>(current));
        }
        current.clear();
    }

    /**
     * The new trace takes the source's props, pen type, colour, size, stroke size, layer, user
     * info and origin sizes. Its id is the source id plus "_seg_" and a nanosecond timestamp, so
     * several fragments of one source get distinct ids.
     */
    private static MSGraphicTrace createTraceFragment(MSGraphicTrace source, List<PenPoint> fragment) {
        if (fragment == null || fragment.size() < 2) {
            return null;
        }

        MSGraphicTrace trace = new MSGraphicTrace();
        trace.setId(source.getId() + "_seg_" + System.nanoTime());
        trace.modify(source.getProps());
        trace.setPen(source.getPen().getType());
        trace.setPenColor(source.getPenColor());
        trace.setPenSize(source.getPen().getPenSize());
        trace.setStrokeSizeOrigin(source.getStrokeSizeOrigin());
        trace.setLayer(source.getLayer());
        trace.setUserInfo(source.getUserInfo());
        trace.setOriginLayerSize(new Size(source.getOriginLayerSize().getWidth(), source.getOriginLayerSize().getHeight()));
        trace.setOriginDrawerSize(new Size(source.getOriginDrawerSize().getWidth(), source.getOriginDrawerSize().getHeight()));

        // Each point is cloned so the fragment list and the new trace share no PenPoint objects.
        List<PenPoint> points = new ArrayList<>(fragment.size());
        for (PenPoint p : fragment) {
            points.add(clonePenPoint(p));
        }
        trace.setPointList(points);

        List<PenPoint> originPoints = new ArrayList<>(fragment.size());
        // Origin points are normalised by the drawer size, e.g. x = 540 with width 1080 becomes
        // 0.5. Flooring the size at 1 avoids dividing by zero before a size is known.
        int drawerWidth = Math.max(1, GlobalDataManager.getInstance().getDrawerWidth());
        int drawerHeight = Math.max(1, GlobalDataManager.getInstance().getDrawerHeight());
        for (PenPoint p : points) {
            PenPoint clone = clonePenPoint(p);
            clone.point.x = clone.point.x / drawerWidth;
            clone.point.y = clone.point.y / drawerHeight;
            originPoints.add(clone);
        }
        trace.setOriginPenPointList(originPoints);

        // Fragment points are in the source's local space. Under the source matrix they map back
        // to where the source was drawn, so the fragment keeps that matrix.
        Matrix sourceTransform = source.getTransformMatrix();
        if (sourceTransform != null) {
            trace.setTransformMatrix(sourceTransform);
            trace.transformEnd();
        }

        Matrix sourceRelativeMatrix = source.getRelativeMatrix();
        if (sourceRelativeMatrix != null) {
            trace.setRelativeMatrix(sourceRelativeMatrix);
        }

        return trace;
    }

    /**
     * Shape fragments are already in world coordinates because buildStrokesForGraphic applied the
     * source matrix, so the polyline gets no transform. Stroke size, origin size and colour come
     * from per-type readers that fall back to 2, the read size and black.
     */
    private static MSGraphicPolyline createPolylineFragment(MSGraphic source, List<PointF> fragment) {
        if (fragment == null || fragment.size() < 2) {
            return null;
        }

        MSGraphicPolyline polyline = new MSGraphicPolyline();
        polyline.setId(source.getId() + "_seg_" + System.nanoTime());
        polyline.setLayer(source.getLayer());
        polyline.setUserInfo(source.getUserInfo());
        polyline.setOriginLayerSize(new Size(source.getOriginLayerSize().getWidth(), source.getOriginLayerSize().getHeight()));
        polyline.setOriginDrawerSize(new Size(source.getOriginDrawerSize().getWidth(), source.getOriginDrawerSize().getHeight()));
        float strokeSize = readStrokeSize(source);
        polyline.setStrokeSize(strokeSize);
        polyline.setStrokeSizeOrigin(readStrokeSizeOrigin(source, strokeSize));
        polyline.setStrokeColor(readStrokeColor(source));
        ArrayList<PointF> points = new ArrayList<>(fragment.size());
        ArrayList<PointF> originPoints = new ArrayList<>(fragment.size());
        int drawerWidth = Math.max(1, GlobalDataManager.getInstance().getDrawerWidth());
        int drawerHeight = Math.max(1, GlobalDataManager.getInstance().getDrawerHeight());
        for (PointF point : fragment) {
            points.add(new PointF(point.x, point.y));
            // Origin points are world points divided by drawer size, floored at 1 as for traces.
            originPoints.add(new PointF(point.x / drawerWidth, point.y / drawerHeight));
        }
        polyline.setPoints(points);
        polyline.setOriginPoints(originPoints);

        // Alpha is carried over only when the source stores it as an Integer; other props are not
        // copied.
        Object alpha = source.getProps().get("alpha");
        if (alpha instanceof Integer) {
            Map<String, Object> props = new HashMap<>();
            props.put("alpha", alpha);
            polyline.modify(props);
        }
        return polyline;
    }

    /**
     * Only the first and last points of the fragment are used. For a straight source, every sample
     * in between lies on that line anyway.
     */
    private static MSGraphicLine createLineFragment(MSGraphic source, List<PointF> fragment) {
        if (fragment == null || fragment.size() < 2) {
            return null;
        }

        PointF start = fragment.get(0);
        PointF end = fragment.get(fragment.size() - 1);
        if (start == null || end == null) {
            return null;
        }

        MSGraphicLine line = new MSGraphicLine();
        line.setId(source.getId() + "_seg_" + System.nanoTime());
        line.setLayer(source.getLayer());
        line.setUserInfo(source.getUserInfo());
        line.setOriginLayerSize(new Size(source.getOriginLayerSize().getWidth(), source.getOriginLayerSize().getHeight()));
        line.setOriginDrawerSize(new Size(source.getOriginDrawerSize().getWidth(), source.getOriginDrawerSize().getHeight()));
        float strokeSize = readStrokeSize(source);
        line.setStrokeSize(strokeSize);
        line.setStrokeSizeOrigin(readStrokeSizeOrigin(source, strokeSize));
        line.setStrokeColor(readStrokeColor(source));
        int drawerWidth = Math.max(1, GlobalDataManager.getInstance().getDrawerWidth());
        int drawerHeight = Math.max(1, GlobalDataManager.getInstance().getDrawerHeight());
        line.setPathPoint(0, new PointF(start.x, start.y));
        line.setPathPoint(1, new PointF(end.x, end.y));
        // Origin ends are normalised by the drawer size, floored at 1, as in the other fragment
        // builders.
        line.setPathOriginPoint(0, new PointF(start.x / drawerWidth, start.y / drawerHeight));
        line.setPathOriginPoint(1, new PointF(end.x / drawerWidth, end.y / drawerHeight));

        Object alpha = source.getProps().get("alpha");
        if (alpha instanceof Integer) {
            Map<String, Object> props = new HashMap<>();
            props.put("alpha", alpha);
            line.modify(props);
        }
        return line;
    }

    /**
     * Decides which arrowheads a cut arrow line keeps from which source ends the fragment still
     * touches. The source ends are mapped through the source matrix to match the world-space
     * fragment. If no arrow end survives, the result is a plain line built by createLineFragment.
     */
    private static MSGraphic createArrowLineFragment(MSGraphicArrowLine source, List<PointF> fragment) {
        if (fragment == null || fragment.size() < 2) {
            return null;
        }

        PointF start = fragment.get(0);
        PointF end = fragment.get(fragment.size() - 1);
        if (start == null || end == null) {
            return null;
        }

        MSGraphicArrowLine arrowLine = new MSGraphicArrowLine();
        arrowLine.setId(source.getId() + "_seg_" + System.nanoTime());
        arrowLine.setLayer(source.getLayer());
        arrowLine.setUserInfo(source.getUserInfo());
        arrowLine.setOriginLayerSize(new Size(source.getOriginLayerSize().getWidth(), source.getOriginLayerSize().getHeight()));
        arrowLine.setOriginDrawerSize(new Size(source.getOriginDrawerSize().getWidth(), source.getOriginDrawerSize().getHeight()));

        PointF[] sourceEnds = getTransformedLineEnds(source);
        PointF sourceStart = sourceEnds[0];
        PointF sourceEnd = sourceEnds[1];
        float endpointHitThreshold = getEndpointHitThreshold(source);
        // True when either end of the fragment lies within the threshold of the source's start
        // point; the next flag does the same for the source's end point.
        boolean startHitsSourceStart = isNearPoint(start, sourceStart, endpointHitThreshold)
                || isNearPoint(end, sourceStart, endpointHitThreshold);
        boolean startHitsSourceEnd = isNearPoint(start, sourceEnd, endpointHitThreshold)
                || isNearPoint(end, sourceEnd, endpointHitThreshold);
        LineType fragmentType = decideFragmentArrowType(source.getLineType(), startHitsSourceStart, startHitsSourceEnd);
        // A LINE result means the fragment kept no arrow end, so it is built as a plain line
        // instead of an arrow line.
        if (fragmentType == null || fragmentType == LineType.LINE) {
            return createLineFragment(source, fragment);
        }

        // Example: a SOLID_DOUBLE source from (0,0) to (100,0) cut to a fragment from (0,0) to
        // (40,0). It touches only the start, so it becomes SOLID_SINGLE, and keepSourceStart is
        // true. (40,0) is not near (0,0), so the fragment is reversed and the surviving head end
        // becomes path point 1.
        boolean reverseFragmentDirection = false;
        if (fragmentType == LineType.SOLID_SINGLE || fragmentType == LineType.HOLLOW_SINGLE) {
            PointF retainedEnd = end;
            boolean keepSourceStart = (source.getLineType() == LineType.SOLID_DOUBLE
                    || source.getLineType() == LineType.HOLLOW_DOUBLE)
                    && startHitsSourceStart
                    && !startHitsSourceEnd;
            if (keepSourceStart) {
                reverseFragmentDirection = !isNearPoint(retainedEnd, sourceStart, endpointHitThreshold);
            } else {
                reverseFragmentDirection = !isNearPoint(retainedEnd, sourceEnd, endpointHitThreshold);
            }
        }

        arrowLine.setLineType(fragmentType);
        // Stroke attributes are read straight from the arrow line, since its type is known here.
        arrowLine.setStrokeColor(source.getStrokeColor());
        arrowLine.setStrokeSize(source.getStrokeSize());
        arrowLine.setStrokeSizeOrigin(source.getStrokeSizeOrigin());
        int drawerWidth = Math.max(1, GlobalDataManager.getInstance().getDrawerWidth());
        int drawerHeight = Math.max(1, GlobalDataManager.getInstance().getDrawerHeight());
        PointF fragmentStart = reverseFragmentDirection ? end : start;
        PointF fragmentEnd = reverseFragmentDirection ? start : end;
        arrowLine.setPathPoint(0, new PointF(fragmentStart.x, fragmentStart.y));
        arrowLine.setPathPoint(1, new PointF(fragmentEnd.x, fragmentEnd.y));
        arrowLine.setPathOriginPoint(0, new PointF(fragmentStart.x / drawerWidth, fragmentStart.y / drawerHeight));
        arrowLine.setPathOriginPoint(1, new PointF(fragmentEnd.x / drawerWidth, fragmentEnd.y / drawerHeight));

        Object alpha = source.getProps().get("alpha");
        if (alpha instanceof Integer) {
            Map<String, Object> props = new HashMap<>();
            props.put("alpha", alpha);
            arrowLine.modify(props);
        }
        return arrowLine;
    }

    /**
     * A missing end point becomes (0,0) through copy. The ends are returned in world space so they
     * can be compared with the fragment points.
     */
    private static PointF[] getTransformedLineEnds(MSGraphicArrowLine source) {
        PointF start = copy(source.getPoint(0));
        PointF end = copy(source.getPoint(1));
        Matrix matrix = source.getTransformMatrix();
        if (matrix == null) {
            return new PointF[]{start, end};
        }

        float[] values = new float[]{start.x, start.y, end.x, end.y};
        matrix.mapPoints(values);
        return new PointF[]{new PointF(values[0], values[1]), new PointF(values[2], values[3])};
    }

    /**
     * The threshold is at least 8, or twice the stroke size. With a matrix, the scaled radius is
     * also tried and the larger one wins: stroke 6 gives 12, and a uniform scale of 2 raises it to
     * 24.
     */
    private static float getEndpointHitThreshold(MSGraphicArrowLine source) {
        float threshold = Math.max(8f, source.getStrokeSize() * 2f);
        Matrix matrix = source.getTransformMatrix();
        if (matrix != null) {
            float transformedThreshold = matrix.mapRadius(threshold);
            if (transformedThreshold > 0f) {
                threshold = Math.max(threshold, transformedThreshold);
            }
        }
        return threshold;
    }
    
    /**
     * Single-headed types keep their head only when the fragment touches the source end, and
     * hasStart is ignored for them. Double types keep both heads when both ends survive, drop to
     * the matching single type when one survives, and to LINE when neither does. A null type gives
     * LINE.
     */
    private static LineType decideFragmentArrowType(LineType sourceType, boolean hasStart, boolean hasEnd) {
        if (sourceType == null) {
            return LineType.LINE;
        }
        switch (sourceType) {
            case SOLID_SINGLE:
                return hasEnd ? LineType.SOLID_SINGLE : LineType.LINE;
            case HOLLOW_SINGLE:
                return hasEnd ? LineType.HOLLOW_SINGLE : LineType.LINE;
            case SOLID_DOUBLE:
                if (hasStart && hasEnd) {
                    return LineType.SOLID_DOUBLE;
                } else if (hasStart || hasEnd) {
                    return LineType.SOLID_SINGLE;
                }
                return LineType.LINE;
            case HOLLOW_DOUBLE:
                if (hasStart && hasEnd) {
                    return LineType.HOLLOW_DOUBLE;
                } else if (hasStart || hasEnd) {
                    return LineType.HOLLOW_SINGLE;
                }
                return LineType.LINE;
            case LINE:
            default:
                return LineType.LINE;
        }
    }

    /**
     * The threshold is floored at 8 again and compared squared to avoid a square root: dx 5 and dy
     * 6 give 61 ≤ 64, so the points count as near.
     */
    private static boolean isNearPoint(PointF a, PointF b, float threshold) {
        if (a == null || b == null) {
            return false;
        }
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float safeThreshold = Math.max(8f, threshold);
        return dx * dx + dy * dy <= safeThreshold * safeThreshold;
    }

    /**
     * A null source or fragment is ignored. Per-source lists are created on first use, and
     * fragments are appended in the order they are created.
     */
    private static void registerCreatedFragment(MSGraphic source,
                                                MSGraphic created,
                                                Set<MSGraphic> createdOut,
                                                Map<MSGraphic, List<MSGraphic>> createdBySourceOut) {
        if (source == null || created == null) {
            return;
        }
        createdOut.add(created);
        if (createdBySourceOut == null) {
            return;
        }
        List<MSGraphic> createdList = createdBySourceOut.get(source);
        if (createdList == null) {
            createdList = new ArrayList<>();
            createdBySourceOut.put(source, createdList);
        }
        createdList.add(created);
    }

    /**
     * Each shape type declares its own getter, so the colour is read by checking each type in
     * turn; a type not listed here gets black.
     */
    private static int readStrokeColor(MSGraphic source) {
        if (source instanceof MSGraphicLine) {
            return ((MSGraphicLine) source).getStrokeColor();
        }
        if (source instanceof MSGraphicArrowLine) {
            return ((MSGraphicArrowLine) source).getStrokeColor();
        }
        if (source instanceof MSGraphicCircle) {
            return ((MSGraphicCircle) source).getStrokeColor();
        }
        if (source instanceof MSGraphicTriangle) {
            return ((MSGraphicTriangle) source).getStrokeColor();
        }
        if (source instanceof MSGraphicQuadrilateral) {
            return ((MSGraphicQuadrilateral) source).getStrokeColor();
        }
        if (source instanceof MSGraphicPentagon) {
            return ((MSGraphicPentagon) source).getStrokeColor();
        }
        if (source instanceof MSGraphicHexagon) {
            return ((MSGraphicHexagon) source).getStrokeColor();
        }
        if (source instanceof MSGraphicCapsuleRect) {
            return ((MSGraphicCapsuleRect) source).getStrokeColor();
        }
        if (source instanceof MSGraphicPolyline) {
            return ((MSGraphicPolyline) source).getStrokeColor();
        }
        if (source instanceof MSGraphicPolygon) {
            return ((MSGraphicPolygon) source).getStrokeColor();
        }
        if (source instanceof MSGraphicEllipse) {
            return ((MSGraphicEllipse) source).getStrokeColor();
        }
        return Color.BLACK;
    }

    /**
     * Same per-type dispatch for stroke size, with 2 as the value for types not listed.
     */
    private static float readStrokeSize(MSGraphic source) {
        if (source instanceof MSGraphicLine) {
            return ((MSGraphicLine) source).getStrokeSize();
        }
        if (source instanceof MSGraphicArrowLine) {
            return ((MSGraphicArrowLine) source).getStrokeSize();
        }
        if (source instanceof MSGraphicCircle) {
            return ((MSGraphicCircle) source).getStrokeSize();
        }
        if (source instanceof MSGraphicTriangle) {
            return ((MSGraphicTriangle) source).getStrokeSize();
        }
        if (source instanceof MSGraphicQuadrilateral) {
            return ((MSGraphicQuadrilateral) source).getStrokeSize();
        }
        if (source instanceof MSGraphicPentagon) {
            return ((MSGraphicPentagon) source).getStrokeSize();
        }
        if (source instanceof MSGraphicHexagon) {
            return ((MSGraphicHexagon) source).getStrokeSize();
        }
        if (source instanceof MSGraphicCapsuleRect) {
            return ((MSGraphicCapsuleRect) source).getStrokeSize();
        }
        if (source instanceof MSGraphicPolyline) {
            return ((MSGraphicPolyline) source).getStrokeSize();
        }
        if (source instanceof MSGraphicPolygon) {
            return ((MSGraphicPolygon) source).getStrokeSize();
        }
        if (source instanceof MSGraphicEllipse) {
            return ((MSGraphicEllipse) source).getStrokeSize();
        }
        return 2f;
    }

    /**
     * The stroke size already read is the fallback, so an unlisted type gets equal current and
     * origin stroke sizes.
     */
    private static float readStrokeSizeOrigin(MSGraphic source, float fallback) {
        if (source instanceof MSGraphicLine) {
            return ((MSGraphicLine) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicArrowLine) {
            return ((MSGraphicArrowLine) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicCircle) {
            return ((MSGraphicCircle) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicTriangle) {
            return ((MSGraphicTriangle) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicQuadrilateral) {
            return ((MSGraphicQuadrilateral) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicPentagon) {
            return ((MSGraphicPentagon) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicHexagon) {
            return ((MSGraphicHexagon) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicCapsuleRect) {
            return ((MSGraphicCapsuleRect) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicPolyline) {
            return ((MSGraphicPolyline) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicPolygon) {
            return ((MSGraphicPolygon) source).getStrokeSizeOrigin();
        }
        if (source instanceof MSGraphicEllipse) {
            return ((MSGraphicEllipse) source).getStrokeSizeOrigin();
        }
        return fallback;
    }

    /**
     * Returns at most one world-space stroke per supported type. Closed outlines repeat their
     * first point, so the closing edge is sampled too. Polylines and polygons with fewer than two
     * usable points give an empty list. Fixed shapes are always added, and splitShapeCandidates
     * skips any stroke shorter than two points.
     */
    private static List<List<PointF>> buildStrokesForGraphic(MSGraphic graphic) {
        List<List<PointF>> strokeGroups = new ArrayList<>();
        if (graphic instanceof MSGraphicLine) {
            MSGraphicLine line = (MSGraphicLine) graphic;
            List<PointF> stroke = new ArrayList<>(2);
            // copy turns a null end point into (0,0), so a line always gives a two-point stroke.
            stroke.add(copy(line.getPoint(0)));
            stroke.add(copy(line.getPoint(1)));
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicArrowLine) {
            MSGraphicArrowLine line = (MSGraphicArrowLine) graphic;
            List<PointF> stroke = new ArrayList<>(2);
            stroke.add(copy(line.getPoint(0)));
            stroke.add(copy(line.getPoint(1)));
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicPolyline) {
            MSGraphicPolyline polyline = (MSGraphicPolyline) graphic;
            List<PointF> stroke = copy(polyline.getPoints());
            if (stroke.size() >= 2) {
                strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            }
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicPolygon) {
            MSGraphicPolygon polygon = (MSGraphicPolygon) graphic;
            List<PointF> stroke = copy(polygon.getPoints());
            // Closing the polygon adds the edge from the last vertex back to the first, so that
            // edge can be cut too.
            closeIfNeeded(stroke);
            if (stroke.size() >= 2) {
                strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            }
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicTriangle) {
            MSGraphicTriangle t = (MSGraphicTriangle) graphic;
            // fromArray drops null vertices, so a shape with a missing corner gives a shorter
            // outline.
            List<PointF> stroke = fromArray(t.getPoints());
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicQuadrilateral) {
            MSGraphicQuadrilateral q = (MSGraphicQuadrilateral) graphic;
            List<PointF> stroke = fromArray(q.getPoints());
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicPentagon) {
            MSGraphicPentagon p = (MSGraphicPentagon) graphic;
            List<PointF> stroke = fromArray(p.getPoints());
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicHexagon) {
            MSGraphicHexagon h = (MSGraphicHexagon) graphic;
            List<PointF> stroke = fromArray(h.getPoints());
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicCapsuleRect) {
            MSGraphicCapsuleRect c = (MSGraphicCapsuleRect) graphic;
            List<PointF> stroke = fromArray(c.getPoints());
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicCircle) {
            MSGraphicCircle circle = (MSGraphicCircle) graphic;
            PointF center = circle.getCenter();
            float radius = circle.getRadius();
            // A circle is sampled as an ellipse with equal radii and no rotation.
            List<PointF> stroke = sampleEllipse(center.x, center.y, radius, radius, 0f, CURVE_SAMPLE);
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        if (graphic instanceof MSGraphicEllipse) {
            MSGraphicEllipse ellipse = (MSGraphicEllipse) graphic;
            List<PointF> stroke = sampleEllipse(
                    ellipse.getCenterX(),
                    ellipse.getCenterY(),
                    ellipse.getRadiusX(),
                    ellipse.getRadiusY(),
                    ellipse.getAngleDeg(),
                    CURVE_SAMPLE
            );
            // sampleEllipse already repeats the first point, so this call finds the ends within
            // 0.01 and adds nothing.
            closeIfNeeded(stroke);
            strokeGroups.add(applyTransformIfNeeded(stroke, graphic.getTransformMatrix()));
            return strokeGroups;
        }

        return strokeGroups;
    }

    /**
     * Produces n = max(8, sample) points evenly spaced in parameter, each rotated by angleDeg
     * about the centre, and then the first point again. With 72 samples that is one point every 5
     * degrees plus the closing copy, so 73 points.
     */
    private static List<PointF> sampleEllipse(float cx,
                                              float cy,
                                              float rx,
                                              float ry,
                                              float angleDeg,
                                              int sample) {
        List<PointF> pts = new ArrayList<>(sample + 1);
        int n = Math.max(8, sample);
        double angle = Math.toRadians(angleDeg);
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);

        for (int i = 0; i < n; i++) {
            double t = (2.0 * Math.PI * i) / n;
            float x0 = (float) (rx * Math.cos(t));
            float y0 = (float) (ry * Math.sin(t));
            // Standard 2D rotation of the axis-aligned point (x0, y0) by the ellipse angle before
            // it is moved to the centre.
            float x = x0 * cosA - y0 * sinA;
            float y = x0 * sinA + y0 * cosA;
            pts.add(new PointF(cx + x, cy + y));
        }

        if (!pts.isEmpty()) {
            PointF first = pts.get(0);
            pts.add(new PointF(first.x, first.y));
        }

        return pts;
    }

    /**
     * Returns the same list when there is no matrix or no points; otherwise it packs x,y pairs
     * into one array for a single mapPoints call and returns a new list.
     */
    private static List<PointF> applyTransformIfNeeded(List<PointF> points, Matrix matrix) {
        if (matrix == null || points == null || points.isEmpty()) {
            return points;
        }

        float[] values = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            values[i * 2] = points.get(i).x;
            values[i * 2 + 1] = points.get(i).y;
        }
        matrix.mapPoints(values);

        ArrayList<PointF> out = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            out.add(new PointF(values[i * 2], values[i * 2 + 1]));
        }
        return out;
    }

    /**
     * Null entries are dropped and every point is copied, so edits to the result never reach the
     * graphic's own array.
     */
    private static List<PointF> fromArray(PointF[] points) {
        ArrayList<PointF> out = new ArrayList<>();
        if (points == null) {
            return out;
        }
        for (PointF point : points) {
            if (point != null) {
                out.add(new PointF(point.x, point.y));
            }
        }
        return out;
    }

    /**
     * Same null-dropping copy for lists; a null list gives an empty one.
     */
    private static List<PointF> copy(List<PointF> points) {
        ArrayList<PointF> out = new ArrayList<>();
        if (points == null) {
            return out;
        }
        for (PointF point : points) {
            if (point != null) {
                out.add(new PointF(point.x, point.y));
            }
        }
        return out;
    }

    /**
     * A null point becomes (0,0), so callers never get null back.
     */
    private static PointF copy(PointF point) {
        if (point == null) {
            return new PointF();
        }
        return new PointF(point.x, point.y);
    }

    /**
     * The outline is closed only if the last point differs from the first by more than 0.01 on
     * either axis; lists under two points are left alone.
     */
    private static void closeIfNeeded(List<PointF> points) {
        if (points == null || points.size() < 2) {
            return;
        }

        PointF first = points.get(0);
        PointF last = points.get(points.size() - 1);
        if (Math.abs(first.x - last.x) > 0.01f || Math.abs(first.y - last.y) > 0.01f) {
            points.add(new PointF(first.x, first.y));
        }
    }

    /**
     * Copies position, time, tool type and pressure; pressure may be null and is carried over as
     * is.
     */
    private static PenPoint clonePenPoint(PenPoint src) {
        PenPoint dst = new PenPoint();
        dst.point = new PointF(src.point.x, src.point.y);
        dst.eventTime = src.eventTime;
        dst.toolType = src.toolType;
        if (src.pressure != null) {
            dst.pressure = src.pressure;
        } else {
            dst.pressure = null;
        }
        return dst;
    }

    /**
     * Linear blend of position, pressure and event time, with the tool type taken from p1. A null
     * pressure counts as 1: from pressure null at (0,0) to 0.5 at (10,0) with ratio 0.25 gives
     * (2.5,0) and pressure 0.875.
     */
    private static PenPoint interpolatePenPoint(PenPoint p1, PenPoint p2, float ratio) {
        PenPoint out = new PenPoint();
        out.point = new PointF(
                p1.point.x + (p2.point.x - p1.point.x) * ratio,
                p1.point.y + (p2.point.y - p1.point.y) * ratio
        );
        float p1Pressure = p1.pressure == null ? 1f : p1.pressure;
        float p2Pressure = p2.pressure == null ? 1f : p2.pressure;
        out.pressure = p1Pressure + (p2Pressure - p1Pressure) * ratio;
        out.eventTime = (long) (p1.eventTime + (p2.eventTime - p1.eventTime) * ratio);
        out.toolType = p1.toolType;
        return out;
    }

    /**
     * Tests one trace segment in world space and appends the kept parts in local space. A ratio
     * along a segment is the same in both spaces under an affine matrix, so world-found crossings
     * can be applied to p1 and p2. Returns whether any part of the segment was erased. It keeps
     * extending current across calls and flushes it whenever the segment enters a rectangle.
     */
    private static boolean appendTraceSegmentBySampling(PenPoint p1,
                                                        PenPoint p2,
                                                        PenPoint worldP1,
                                                        PenPoint worldP2,
                                                        ErasureRectIndex erasureIndex,
                                                        List<PenPoint> current,
                                                        List<List<PenPoint>> fragments) {
        if (p1 == null || p2 == null || worldP1 == null || worldP2 == null
                || p1.point == null || p2.point == null || worldP1.point == null || worldP2.point == null
                || erasureIndex == null || !erasureIndex.hasRects()) {
            return false;
        }

        boolean p1Outside = !erasureIndex.contains(worldP1.point);
        boolean p2Outside = !erasureIndex.contains(worldP2.point);
        // Fast path: no rectangle touches the segment, so no sampling is needed. The endpoints are
        // still appended so the run continues; a repeat of the previous segment's end is dropped
        // by the distance check.
        if (!erasureIndex.segmentMayHit(worldP1.point, worldP2.point)) {
            if (p1Outside) {
                addPenPointIfNeeded(current, p1);
            } else {
                flushPenFragment(current, fragments);
            }
            if (p2Outside) {
                addPenPointIfNeeded(current, p2);
            }
            return false;
        }

        // An endpoint inside a rectangle already counts as a hit, even if all samples in between
        // are outside.
        boolean hasEraseHit = !(p1Outside && p2Outside);
        float dx = worldP2.point.x - worldP1.point.x;
        float dy = worldP2.point.y - worldP1.point.y;
        float length = (float) Math.hypot(dx, dy);
        // Example: a 50-unit segment uses step 1.2, giving ceil(41.67) = 42 samples; even a
        // zero-length segment gets one sample.
        int sampleCount = Math.max(1, (int) Math.ceil(length / resolveTraceSampleStep(length)));
        float prevRatio = 0f;
        boolean prevOutside = p1Outside;
        if (prevOutside) {
            addPenPointIfNeeded(current, p1);
        } else {
            flushPenFragment(current, fragments);
        }

        for (int i = 1; i <= sampleCount; i++) {
            float t = i / (float) sampleCount;
            // The last sample uses worldP2 exactly instead of interpolating at t = 1, so float
            // error cannot flip the endpoint's inside test.
            PenPoint worldPoint = (i == sampleCount) ? worldP2 : interpolatePenPoint(worldP1, worldP2, t);
            boolean pointOutside = !erasureIndex.contains(worldPoint.point);
            if (!pointOutside) {
                hasEraseHit = true;
            }
            // Entering a rectangle: bisection finds the last outside ratio, the run is closed at
            // that point, and the run is flushed into fragments.
            if (prevOutside && !pointOutside) {
                hasEraseHit = true;
                float transitionRatio = refineTraceTransitionRatio(worldP1, worldP2, prevRatio, t, true, erasureIndex);
                addPenPointIfNeeded(current, interpolatePenPoint(p1, p2, transitionRatio));
                flushPenFragment(current, fragments);
            } else if (!prevOutside && pointOutside) {
                hasEraseHit = true;
                float transitionRatio = refineTraceTransitionRatio(worldP1, worldP2, prevRatio, t, false, erasureIndex);
                addPenPointIfNeeded(current, interpolatePenPoint(p1, p2, transitionRatio));
            }

            prevOutside = pointOutside;
            prevRatio = t;
        }

        // The end point is appended only when outside, so the next segment continues from it.
        if (p2Outside) {
            addPenPointIfNeeded(current, p2);
        }
        return hasEraseHit;
    }

    /**
     * Prefers the raw source points as local coordinates and maps them through the transform
     * matrix to get world points. Points with no position are skipped, and fewer than two usable
     * points gives null. Without source points, the transformed point list serves as both lists,
     * as two separate clones.
     */
    private static TraceSplitData resolveTracePointsForSplit(MSGraphicTrace traceCandidate) {
        if (traceCandidate == null) {
            return null;
        }

        List<PenPoint> sourcePoints = traceCandidate.getSourcePointList();
        if (sourcePoints != null && sourcePoints.size() >= 2) {
            ArrayList<PenPoint> localPoints = new ArrayList<>(sourcePoints.size());
            for (PenPoint sourcePoint : sourcePoints) {
                if (sourcePoint == null || sourcePoint.point == null) {
                    continue;
                }
                localPoints.add(clonePenPoint(sourcePoint));
            }
            if (localPoints.size() < 2) {
                return null;
            }

            Matrix transformMatrix = traceCandidate.getTransformMatrix();
            if (transformMatrix == null) {
                // Without a matrix, local and world coordinates coincide, but separate clones keep
                // the two lists independent.
                ArrayList<PenPoint> worldPoints = new ArrayList<>(localPoints.size());
                for (PenPoint localPoint : localPoints) {
                    worldPoints.add(clonePenPoint(localPoint));
                }
                return new TraceSplitData(localPoints, worldPoints);
            }

            float[] values = new float[localPoints.size() * 2];
            for (int i = 0; i < localPoints.size(); i++) {
                PenPoint point = localPoints.get(i);
                values[i * 2] = point.point.x;
                values[i * 2 + 1] = point.point.y;
            }
            transformMatrix.mapPoints(values);

            ArrayList<PenPoint> worldPoints = new ArrayList<>(localPoints.size());
            for (int i = 0; i < localPoints.size(); i++) {
                PenPoint localPoint = localPoints.get(i);
                // World points carry only position and pressure; they are used for the erasure
                // tests, while fragments take their points from the local list.
                PenPoint worldPoint = new PenPoint();
                worldPoint.point = new PointF(values[i * 2], values[i * 2 + 1]);
                worldPoint.pressure = localPoint.pressure;
                worldPoints.add(worldPoint);
            }
            return new TraceSplitData(localPoints, worldPoints);
        }

        // Fallback when no source point list is available: the transformed points are used for
        // both lists.
        List<PenPoint> transformedPoints = traceCandidate.getTransformedPointList();
        if (transformedPoints == null || transformedPoints.size() < 2) {
            return null;
        }

        ArrayList<PenPoint> localFallback = new ArrayList<>(transformedPoints.size());
        ArrayList<PenPoint> worldFallback = new ArrayList<>(transformedPoints.size());
        for (PenPoint transformedPoint : transformedPoints) {
            if (transformedPoint == null || transformedPoint.point == null) {
                continue;
            }
            PenPoint clone = clonePenPoint(transformedPoint);
            localFallback.add(clone);
            worldFallback.add(clonePenPoint(transformedPoint));
        }
        if (localFallback.size() < 2) {
            return null;
        }

        return new TraceSplitData(localFallback, worldFallback);
    }

    /**
     * Shorter segments are sampled more densely: 20 units at 0.8 gives 25 samples, while 200 units
     * at 2 gives 100.
     */
    private static float resolveTraceSampleStep(float segmentLength) {
        if (segmentLength <= 20f) {
            return TRACE_SAMPLE_STEP_SHORT;
        }
        if (segmentLength <= 120f) {
            return TRACE_SAMPLE_STEP_MEDIUM;
        }
        return TRACE_SAMPLE_STEP_LONG;
    }

    // Bisects between two sample ratios to find where the segment crosses an erasure rect edge.
    private static float refineTraceTransitionRatio(PenPoint worldP1,
                                                    PenPoint worldP2,
                                                    float fromRatio,
                                                    float toRatio,
                                                    boolean targetOutsideState,
                                                    ErasureRectIndex erasureIndex) {
        // Invariant: lower always keeps the target state and upper the other. The returned ratio
        // is the outside side in both directions (lower when entering, upper when leaving), so a
        // cut point never lies inside a rectangle. With 42 samples the result is within 1/(42 ×
        // 256) of the segment's length from the crossing.
        float lower = fromRatio;
        float upper = toRatio;
        for (int i = 0; i < TRACE_BOUNDARY_REFINE_STEPS; i++) {
            float mid = (lower + upper) * 0.5f;
            PenPoint midPoint = interpolatePenPoint(worldP1, worldP2, mid);
            boolean midOutside = !erasureIndex.contains(midPoint.point);
            if (midOutside == targetOutsideState) {
                lower = mid;
            } else {
                upper = mid;
            }
        }
        return targetOutsideState ? lower : upper;
    }

    /**
     * Copies the fragment and adds two warm-up points at each end that is not within 0.75 of the
     * source's own first or last point, that is, at each end made by a cut. That adds up to four
     * points, hence the extra capacity. Example: (0,0),(10,0) cut at both ends becomes
     * (0,0),(2.5,0),(5,0),(6.25,0),(7.5,0),(10,0).
     */
    private static List<PenPoint> stabilizeTraceFragmentForPen(List<PenPoint> fragment,
                                                               PenPoint sourceFirst,
                                                               PenPoint sourceLast) {
        if (fragment == null || fragment.size() < 2) {
            return fragment;
        }

        ArrayList<PenPoint> stabilized = new ArrayList<>(fragment.size() + 4);
        for (PenPoint point : fragment) {
            stabilized.add(clonePenPoint(point));
        }

        PenPoint first = stabilized.get(0);
        PenPoint last = stabilized.get(stabilized.size() - 1);
        boolean startLooksAnchored = isNearPenPoint(first, sourceFirst, TRACE_SOURCE_ENDPOINT_EPS);
        boolean endLooksAnchored = isNearPenPoint(last, sourceLast, TRACE_SOURCE_ENDPOINT_EPS);

        // The start is handled first, so the end warm-up is measured on the last segment after the
        // start points were inserted.
        if (!startLooksAnchored) {
            insertTraceWarmupAtStart(stabilized);
        }
        if (!endLooksAnchored) {
            insertTraceWarmupAtEnd(stabilized);
        }
        return stabilized;
    }

    /**
     * Inserts points at 25% and 50% of the first segment right after the first point: (0,0),(10,0)
     * becomes (0,0),(2.5,0),(5,0),(10,0). A first segment shorter than 2.5 is left unchanged.
     */
    private static void insertTraceWarmupAtStart(List<PenPoint> points) {
        if (points == null || points.size() < 2) {
            return;
        }

        PenPoint p2 = points.get(0);
        PenPoint p3 = points.get(1);
        if (p2 == null || p3 == null || p2.point == null || p3.point == null) {
            return;
        }

        float segLen = distance(p2.point, p3.point);
        if (segLen < TRACE_EDGE_STABILIZE_MIN_LEN) {
            return;
        }

        PenPoint warm1 = interpolatePenPoint(p2, p3, TRACE_EDGE_STABILIZE_T1);
        PenPoint warm2 = interpolatePenPoint(p2, p3, TRACE_EDGE_STABILIZE_T2);
        points.add(1, warm1);
        points.add(2, warm2);
    }

    /**
     * Inserts points at 25% and 50% of the last segment just before the final point, so the final
     * point stays last; segments shorter than 2.5 are skipped.
     */
    private static void insertTraceWarmupAtEnd(List<PenPoint> points) {
        if (points == null || points.size() < 2) {
            return;
        }

        int lastIndex = points.size() - 1;
        PenPoint pn1 = points.get(lastIndex - 1);
        PenPoint pn = points.get(lastIndex);
        if (pn1 == null || pn == null || pn1.point == null || pn.point == null) {
            return;
        }

        float segLen = distance(pn1.point, pn.point);
        if (segLen < TRACE_EDGE_STABILIZE_MIN_LEN) {
            return;
        }

        PenPoint warm1 = interpolatePenPoint(pn1, pn, TRACE_EDGE_STABILIZE_T1);
        PenPoint warm2 = interpolatePenPoint(pn1, pn, TRACE_EDGE_STABILIZE_T2);
        points.add(lastIndex, warm1);
        points.add(lastIndex + 1, warm2);
    }

    /**
     * Squared distance against eps squared; any missing point makes the result false.
     */
    private static boolean isNearPenPoint(PenPoint a, PenPoint b, float eps) {
        if (a == null || b == null || a.point == null || b.point == null) {
            return false;
        }
        float dx = a.point.x - b.point.x;
        float dy = a.point.y - b.point.y;
        return dx * dx + dy * dy <= eps * eps;
    }

    /**
     * Returns 0 for a missing point, which the warm-up code treats as too short to change.
     */
    private static float distance(PointF a, PointF b) {
        if (a == null || b == null) {
            return 0f;
        }
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Stores clones so later edits to the fragment never touch the input points. The first point
     * is always kept, and later ones only if they lie at least 0.05 from the last kept point.
     */
    private static void addPenPointIfNeeded(List<PenPoint> points, PenPoint point) {
        if (point == null || point.point == null) {
            return;
        }
        if (points.isEmpty()) {
            points.add(clonePenPoint(point));
            return;
        }

        PenPoint last = points.get(points.size() - 1);
        float dx = last.point.x - point.point.x;
        float dy = last.point.y - point.point.y;
        if (dx * dx + dy * dy >= TRACE_MIN_POINT_DISTANCE * TRACE_MIN_POINT_DISTANCE) {
            points.add(clonePenPoint(point));
        }
    }

    /**
     * Samples the segment at both ends and every 2 units in between, with no refinement, so a cut
     * lands on the last outside sample, up to 2 units from the rectangle's edge. Example:
     * (0,0)-(10,0) with a rectangle spanning x 3..7 erases the samples at 4 and 6, leaving the
     * runs (0,0)-(2,0) and (8,0)-(10,0).
     */
    private static boolean appendSegmentBySampling(PointF p1,
                                                   PointF p2,
                                                   List<RectF> erasureRects,
                                                   List<PointF> current,
                                                   List<List<PointF>> allFragments) {
        if (p1 == null || p2 == null) {
            return false;
        }

        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        float length = (float) Math.hypot(dx, dy);
        int sampleCount = Math.max(1, (int) Math.ceil(length / SEGMENT_SAMPLE_STEP));
        boolean hasEraseHit = false;

        for (int i = 0; i <= sampleCount; i++) {
            float t = (float) i / (float) sampleCount;
            PointF sample = new PointF(p1.x + dx * t, p1.y + dy * t);
            // Outside samples extend the run; an inside sample ends it. A run left open at the
            // segment end continues into the next segment.
            boolean erased = isInAnyErasureRect(sample, erasureRects);
            if (!erased) {
                addPointIfNeeded(current, sample);
            } else {
                hasEraseHit = true;
                flushPointFragment(current, allFragments);
            }
        }
        return hasEraseHit;
    }

    /**
     * Copies the point and keeps it only if it is first or at least 0.35 from the last kept point;
     * this also drops the repeated joint between segments.
     */
    private static void addPointIfNeeded(List<PointF> points, PointF point) {
        if (point == null) {
            return;
        }

        if (points.isEmpty()) {
            points.add(new PointF(point.x, point.y));
            return;
        }

        PointF last = points.get(points.size() - 1);
        float dx = last.x - point.x;
        float dy = last.y - point.y;
        if (dx * dx + dy * dy >= MIN_POINT_DISTANCE * MIN_POINT_DISTANCE) {
            points.add(new PointF(point.x, point.y));
        }
    }

    /**
     * RectF.contains includes the left and top edges but not the right and bottom ones, and is
     * false for empty rects. Null rects and a null list never match.
     */
    private static boolean isInAnyErasureRect(PointF point, List<RectF> erasureRects) {
        if (point == null || erasureRects == null) {
            return false;
        }

        for (RectF rect : erasureRects) {
            if (rect != null && rect.contains(point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A segment counts as hit if either end lies in a rectangle or it crosses one of the
     * rectangle's edges; the endpoint test covers segments lying wholly inside.
     */
    private static boolean isSegmentHitErasure(PointF p1, PointF p2, List<RectF> erasureRects) {
        for (RectF rect : erasureRects) {
            if (rect == null) {
                continue;
            }

            if (rect.contains(p1.x, p1.y) || rect.contains(p2.x, p2.y)) {
                return true;
            }
            if (lineIntersectsRect(p1, p2, rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the segment against the rectangle's four edges, top, right, bottom and left in turn. A
     * segment entirely inside crosses none, so callers also test endpoint containment.
     */
    private static boolean lineIntersectsRect(PointF p1, PointF p2, RectF rect) {
        PointF r1 = new PointF(rect.left, rect.top);
        PointF r2 = new PointF(rect.right, rect.top);
        PointF r3 = new PointF(rect.right, rect.bottom);
        PointF r4 = new PointF(rect.left, rect.bottom);
        return linesIntersect(p1, p2, r1, r2)
                || linesIntersect(p1, p2, r2, r3)
                || linesIntersect(p1, p2, r3, r4)
                || linesIntersect(p1, p2, r4, r1);
    }

    /**
     * Two segments cross when each one's endpoints fall on opposite turning sides of the other.
     * Because ccw is strict, an endpoint exactly on the other line counts with the clockwise side.
     */
    private static boolean linesIntersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        return (ccw(a1, b1, b2) != ccw(a2, b1, b2))
                && (ccw(a1, a2, b1) != ccw(a1, a2, b2));
    }

    /**
     * Compares the two cross-product terms of (b - a) and (c - a), which tells the turning
     * direction of a, b, c; only equality between calls matters to linesIntersect, so the y-axis
     * direction does not.
     */
    private static boolean ccw(PointF a, PointF b, PointF c) {
        return (c.y - a.y) * (b.x - a.x) > (b.y - a.y) * (c.x - a.x);
    }

    /**
     * Holds copies of the non-empty erasure rects and their union. bounds stays null when there
     * are none, and then every query returns false.
     */
    private static final class ErasureRectIndex {
        private final List<RectF> rects = new ArrayList<>();
        private RectF bounds;

        ErasureRectIndex(List<RectF> sourceRects) {
            if (sourceRects == null) {
                return;
            }
            for (RectF rect : sourceRects) {
                if (rect == null || rect.isEmpty()) {
                    continue;
                }
                // Copies keep the index unaffected by later changes to the caller's rects.
                RectF copied = new RectF(rect);
                rects.add(copied);
                if (bounds == null) {
                    bounds = new RectF(copied);
                } else {
                    bounds.union(copied);
                }
            }
        }

        boolean hasRects() {
            return !rects.isEmpty();
        }

        boolean intersects(RectF rect) {
            if (rect == null || bounds == null) {
                return false;
            }
            return RectF.intersects(bounds, rect);
        }

        boolean contains(PointF point) {
            // The union test rejects most points before any single rectangle is checked.
            if (point == null || bounds == null || !bounds.contains(point.x, point.y)) {
                return false;
            }
            for (RectF rect : rects) {
                if (rect.contains(point.x, point.y)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * First rejects segments whose bounding box misses the union, then skips rectangles whose
         * box does not overlap the segment's. Any remaining rectangle counts as a hit if it
         * contains an endpoint or has an edge the segment crosses.
         */
        boolean segmentMayHit(PointF p1, PointF p2) {
            if (p1 == null || p2 == null || bounds == null) {
                return false;
            }
            float minX = Math.min(p1.x, p2.x);
            float maxX = Math.max(p1.x, p2.x);
            float minY = Math.min(p1.y, p2.y);
            float maxY = Math.max(p1.y, p2.y);
            if (maxX < bounds.left || minX > bounds.right || maxY < bounds.top || minY > bounds.bottom) {
                return false;
            }

            for (RectF rect : rects) {
                if (rect.right < minX || rect.left > maxX || rect.bottom < minY || rect.top > maxY) {
                    continue;
                }
                if (rect.contains(p1.x, p1.y) || rect.contains(p2.x, p2.y)
                        || ErasureSegmentUtils.lineIntersectsRect(p1, p2, rect)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Pairs the local and world point lists of one trace; index i in both lists refers to the same
     * input point.
     */
    private static final class TraceSplitData {
        final List<PenPoint> localPoints;
        final List<PenPoint> worldPoints;

        TraceSplitData(List<PenPoint> localPoints, List<PenPoint> worldPoints) {
            this.localPoints = localPoints;
            this.worldPoints = worldPoints;
        }
    }
}
