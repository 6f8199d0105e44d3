/*
 * Holds one recognition outcome: the text, its confidence, the time taken, the source strokes and
 * their shared bounding box. The constructor does not set shapes, so it stays null until a caller
 * assigns it.
 */
package com.gartanix.mswbframework.ocr;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.shape.ShapeInfo;

import java.util.List;

/**
 * 识别结果封装。
 * 包含识别出的文字、置信度、耗时和源笔画信息。
 */
public class RecognizeResult {

	/** 识别出的文字 */
	public String text;

	/** 置信度 */
	public float confidence;

	/** 识别耗时（毫秒） */
	public long durationMs;

	/** 源笔画列表 */
	public List<MSGraphic> sourceGraphics;

	/** 所有笔画共同的包围矩形 */
	public RectF totalBounds;

  /** ShapeInfo data*/
	public ShapeInfo[] shapes;

	public RecognizeResult(String text, float confidence, long durationMs, List<MSGraphic> sourceGraphics, RectF totalBounds) {
		this.text = text;
		this.confidence = confidence;
		this.durationMs = durationMs;
		this.sourceGraphics = sourceGraphics;
		this.totalBounds = totalBounds;
	}

	/**
	 * The output covers every field except shapes.
	 */
	@Override
	public String toString() {
		return "RecognizeResult{" +
				"text='" + text + '\'' +
				", confidence=" + confidence +
				", durationMs=" + durationMs +
				", sourceGraphics=" + sourceGraphics +
				", totalBounds=" + totalBounds +
				'}';
	}
}
