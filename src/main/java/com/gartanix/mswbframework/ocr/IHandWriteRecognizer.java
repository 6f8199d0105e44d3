package com.gartanix.mswbframework.ocr;

import com.gartanix.mswbframework.graphic.MSGraphic;

import java.util.List;

/**
 * 板书识别器接口。
 * 负责接收笔画 Graphic，识别后通过回调返回识别结果。
 *
 * <p>设计要点：
 * <ul>
 *   <li>调用方通过 {@link #addStrokeGraphics(List)} 推送笔画</li>
 *   <li>识别结果通过 Listener 回调返回</li>
 * </ul>
 */
public interface IHandWriteRecognizer {

	/**
	 * 添加一组笔画到识别器。
	 *
	 * @param graphics 笔画图形对象列表
	 */
	void addStrokeGraphics(List<MSGraphic> graphics);

	/**
	 * 识别结果回调
	 */
	interface OnRecognizeListener {
		/**
		 * 识别完成
		 *
		 * @param result 识别结果
		 */
		void onRecognizeResult(RecognizeResult result);

		/**
		 * 识别失败
		 *
		 * @param e 异常信息
		 */
		void onRecognizeError(Exception e);
	}

	/**
	 * 设置识别结果回调。
	 *
	 * @param listener 回调
	 */
	void setRecognizeListener(OnRecognizeListener listener);

	/**
	 * 取消识别，默认不做任何处理。
	 */
	default void cancelRecognition() {
	}
}
