/*
 * Stand-in for the vendor OCR native library (com.example.ocrapp.OCRNative), which is not rebuilt
 * here. initWithPath loads nothing but checks that the model directory holds the model files (a
 * .param and a .bin file). Text recognition is a plain stand-in: it finds the separate ink groups of
 * the bitmap, left to right, and gives one U+25A1 box per group. Shape detection works in its
 * plainest form from the stroke points: an open stroke is simplified to a line or polyline; a
 * closed one to a triangle, quadrilateral or 5..10-gon, or, when it has no clear corners and keeps
 * near one radius, a circle or axis-aligned ellipse.
 */
package com.example.ocrapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.shape.ShapeInfoMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OCRNative {
    private String modelDir;

    public boolean initWithPath(String path) {
        File dir = new File(path);
        boolean hasParam = false;
        boolean hasBin = false;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                hasParam |= f.isFile() && f.getName().endsWith(".param");
                hasBin |= f.isFile() && f.getName().endsWith(".bin");
            }
        }
        modelDir = hasParam && hasBin ? dir.getAbsolutePath() : null;
        return modelDir != null;
    }

    public void uinit() {
        modelDir = null;
    }

    public String recognize(Bitmap bitmap) {
        if (modelDir == null) {
            throw new IllegalStateException("OCR model not loaded");
        }
        StringBuilder text = new StringBuilder();
        boolean inGroup = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            boolean ink = false;
            for (int y = 0; y < bitmap.getHeight() && !ink; y++) {
                int c = bitmap.getPixel(x, y);
                ink = Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384;
            }
            if (ink && !inGroup) {
                text.append('\u25A1');
            }
            inGroup = ink;
        }
        return text.toString();
    }

    public static ShapeInfo[] detectShapeFromStrokes(float[][] strokes, int canvasHeight) {
        List<ShapeInfo> shapes = new ArrayList<>();
        for (float[] stroke : strokes) {
            ShapeInfo shape = detect(stroke);
            if (shape != null) {
                shapes.add(shape);
            }
        }
        return shapes.toArray(new ShapeInfo[0]);
    }

    private static ShapeInfo detect(float[] s) {
        int n = s.length / 2;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, s[2 * i]);
            maxX = Math.max(maxX, s[2 * i]);
            minY = Math.min(minY, s[2 * i + 1]);
            maxY = Math.max(maxY, s[2 * i + 1]);
        }
        float w = maxX - minX, h = maxY - minY;
        double diag = Math.hypot(w, h);
        if (n < 2 || diag < 10) {
            return null;
        }
        ShapeInfo info = new ShapeInfo();
        info.boundingBox = new Rect(Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY));
        boolean closed = n > 4 && dist(s, 0, n - 1) < 0.2 * diag;
        if (!closed) {
            List<Integer> keep = simplify(s, 0, n - 1, 0.05 * diag);
            info.type = keep.size() == 2 ? ShapeInfoMapper.LINE : ShapeInfoMapper.POLYLINE;
            info.vertices = toPoints(s, keep);
            return info;
        }
        // a closed ring: corners from both halves, split at the point farthest from the start
        int far = 0;
        for (int i = 1; i < n; i++) {
            if (dist(s, 0, i) > dist(s, 0, far)) far = i;
        }
        double eps = 0.08 * diag;
        List<Integer> ring = simplify(s, 0, far, eps);
        List<Integer> back = simplify(s, far, n - 1, eps);
        ring.addAll(back.subList(1, back.size() - 1));
        // the start is a corner only if it stands off the line through its neighbours
        if (ring.size() > 3 && lineDist(s, ring.get(ring.size() - 1), ring.get(1), ring.get(0)) < eps) {
            ring.remove(0);
        }
        float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        if (ring.size() >= 4 && w > 0 && h > 0) {
            double sum = 0, sum2 = 0;
            for (int i = 0; i < n; i++) {
                double r = Math.hypot((s[2 * i] - cx) / (w / 2), (s[2 * i + 1] - cy) / (h / 2));
                sum += r;
                sum2 += r * r;
            }
            double mean = sum / n;
            if (Math.sqrt(Math.max(0, sum2 / n - mean * mean)) < 0.07 * mean) {
                info.center = new Point(Math.round(cx), Math.round(cy));
                info.area = (float) (Math.PI * w * h / 4);
                if (Math.abs(w - h) < 0.2 * Math.max(w, h)) {
                    info.type = ShapeInfoMapper.CIRCLE;
                    info.radius = (w + h) / 4;
                } else {
                    info.type = ShapeInfoMapper.ELLIPSE;
                    info.axisA = Math.max(w, h);
                    info.axisB = Math.min(w, h);
                    info.angle = w >= h ? -90 : 0;
                }
                return info;
            }
        }
        if (ring.size() < 3 || ring.size() > 10) {
            return null;
        }
        info.type = ring.size() == 3 ? ShapeInfoMapper.TRIANGLE
                : ring.size() == 4 ? ShapeInfoMapper.QUADRILATERAL
                : ShapeInfoMapper.POLYGON_5 + ring.size() - 5;
        info.vertices = toPoints(s, ring);
        info.center = new Point(Math.round(cx), Math.round(cy));
        double area = 0;
        for (int i = 0; i < ring.size(); i++) {
            int a = ring.get(i), b = ring.get((i + 1) % ring.size());
            area += s[2 * a] * s[2 * b + 1] - s[2 * b] * s[2 * a + 1];
        }
        info.area = (float) Math.abs(area / 2);
        return info;
    }

    /** Douglas-Peucker: indexes from a to b of the points that stand off the chord by more than eps. */
    private static List<Integer> simplify(float[] s, int a, int b, double eps) {
        int best = -1;
        double bestDist = eps;
        for (int i = a + 1; i < b; i++) {
            double d = lineDist(s, a, b, i);
            if (d > bestDist) {
                bestDist = d;
                best = i;
            }
        }
        List<Integer> out = new ArrayList<>();
        if (best < 0) {
            out.add(a);
            out.add(b);
        } else {
            out.addAll(simplify(s, a, best, eps));
            out.remove(out.size() - 1);
            out.addAll(simplify(s, best, b, eps));
        }
        return out;
    }

    private static double lineDist(float[] s, int a, int b, int p) {
        double dx = s[2 * b] - s[2 * a], dy = s[2 * b + 1] - s[2 * a + 1];
        double len = Math.hypot(dx, dy);
        if (len == 0) return dist(s, a, p);
        return Math.abs(dx * (s[2 * a + 1] - s[2 * p + 1]) - dy * (s[2 * a] - s[2 * p])) / len;
    }

    private static double dist(float[] s, int a, int b) {
        return Math.hypot(s[2 * a] - s[2 * b], s[2 * a + 1] - s[2 * b + 1]);
    }

    private static List<Point> toPoints(float[] s, List<Integer> idx) {
        List<Point> points = new ArrayList<>();
        for (int i : idx) {
            points.add(new Point(Math.round(s[2 * i]), Math.round(s[2 * i + 1])));
        }
        return points;
    }
}
