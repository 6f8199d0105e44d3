/*
 * Draws an on-canvas compass tool built from two bitmaps, a base and a slider arm, plus a delete
 * button, and maps touches to control codes. Each setter that changes the origin, a bitmap or the
 * arm angle rebuilds the two bitmap matrices first, then the derived points, button rectangles and
 * bound, because those read the matrices. Positions and button rectangles are kept in
 * untransformed coordinates. The exposed pivot and foot points are converted to canvas coordinates
 * through transformMatrix. checkClickStatus reverses that matrix before comparing a touch with the
 * button rectangles.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.constants.MSConstants;
import com.gartanix.mswbframework.utils.MathUtils;

public class MSGraphicCompass extends MSGraphic {

	/**
	 * Union of both bitmaps' rectangles before transformMatrix is applied; getBound maps a copy of
	 * it into canvas space.
	 */
	private RectF boundRect = new RectF();
	private float deleteButtonRadius = 30;	// 删除按钮的半径
	private Paint picPaint;
	private PointF originPosition = new PointF();	// 圆规的位置

	private Bitmap bitmapCompass1;	// 夹子滑块部分
	private Matrix matrixCompass1 = new Matrix();
	private Bitmap bitmapCompass2;	// 底座部分
	private Matrix matrixCompass2 = new Matrix();

	private PointF compassRotateCenterPoint = new PointF();	// 整个圆规的旋转中心点

	private PointF compass1CenterPoint = new PointF();	// 圆规1的旋转中心点

	private PointF compass1FootPoint = new PointF();	// 圆规的落笔点

	private PointF deleteButtonPos = new PointF();	// 删除按钮位置
	private Bitmap deleteBitmap;	// 删除按钮图片

	private float rotateButtonSize = 38;	// 旋转按钮大小
	private Bitmap rotateBitmap;			// 旋转按钮图片
	private PointF rotateButtonPos = new PointF();	// 旋转按钮左上角位置

	private float moveButtonSize = 38;	// 平移按钮大小
	private PointF moveButtonPos = new PointF();	// 平移按钮左上角位置

	private PointF rotateCompass1Pos = new PointF();	// 旋转笔脚按钮左上角位置
	private float rotateCompass1Size = 35;	// 旋转笔脚按钮大小

	/**
	 * Angle in degrees of the arm about its pivot, which sits at the base's horizontal middle and
	 * 30.5% of its height; recalculateMatrixs applies it.
	 */
	private float rotatedCompass1 = 0;

	public MSGraphicCompass() {
		picPaint = new Paint();
		picPaint.setFlags(MSConstants.paintFlag);
	}
	@Override
	public void reload() {
	}

	@Override
	public void unload() {
	}

	@Override
	public int getType() {
		return MSGraphicType.TYPE_RULER_COMPASS;
	}

	@Override
	public boolean isTopGraphic() {
		return true;
	}

	@Override
	public boolean isClearAllEnable() {
		return false;
	}

	@Override
	public boolean intersect(PointF ptStart, PointF ptEnd) {
		return false;
	}

	@Override
	public boolean intersect(Region region) {
		return false;
	}

	@Override
	public void snapShot(Canvas canvas) {
		if (!isAvailable()) {
			return;
		}
		draw(canvas);
	}

	@Override
	public void updateSizeAfterCanvasSizeChanged(int newWidth, int newHeight) {

	}

	@Override
	protected void onPreDraw(Canvas canvas) {
		super.onPreDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawCompass1(canvas);
		drawCompass2(canvas);
		drawDeleteButton(canvas);
	}
	private void drawCompass1(Canvas canvas) {
		if (bitmapCompass1 != null) {
			canvas.drawBitmap(bitmapCompass1, matrixCompass1, picPaint);
		}
	}
	private void drawCompass2(Canvas canvas) {
		if (bitmapCompass2 != null) {
			canvas.drawBitmap(bitmapCompass2, matrixCompass2, picPaint);
		}
	}

	private void drawBackground(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawRect(originPosition.x, originPosition.y, originPosition.x + bitmapCompass2.getWidth(), originPosition.y + bitmapCompass2.getHeight(), paint);
	}

	private void drawCompass1CenterPoint(Canvas canvas) {
	}

	private void drawCompass1Foot(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawCircle(compass1CenterPoint.x, compass1CenterPoint.y, 20, paint);
	}

	private void drawCompassCenterPoint(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawCircle(compassRotateCenterPoint.x, compassRotateCenterPoint.y, 20, paint);
	}

	private void drawCompassFootPoint(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawCircle(compass1FootPoint.x, compass1FootPoint.y, 20, paint);
	}

	private void recalculateMatrixs() {
		// Both bitmaps are needed because the arm's offset and pivot come from the base's size;
		// until both are set, the matrices keep their previous values.
		if (bitmapCompass1 == null || bitmapCompass2 == null) {
			return;
		}
		// 计算圆规2的matrix
		matrixCompass2.reset();
		matrixCompass2.postTranslate(originPosition.x, originPosition.y);

		// 计算圆规1的matrix
		matrixCompass1.reset();
		matrixCompass1.postTranslate(originPosition.x, originPosition.y);
		// Shifts the arm left by half the base width, using integer division. Example: a 200x400
		// base at origin (100,50) puts the arm's top-left at (0,50) and rotates it about
		// (200,172).
		matrixCompass1.postTranslate(-bitmapCompass2.getWidth()/2, 0);
		matrixCompass1.postRotate(rotatedCompass1, originPosition.x + bitmapCompass2.getWidth()/2, originPosition.y + bitmapCompass2.getHeight() * 0.305f);
	}

	private void drawDeleteButton(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(("#bbFFFF")));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		// The circle is centred at deleteButtonPos plus the radius, which calulateButtonPos places
		// on the base's horizontal middle; the icon is then centred on the same point.
		canvas.drawCircle(deleteButtonPos.x + deleteButtonRadius, deleteButtonPos.y + deleteButtonRadius, deleteButtonRadius, paint);
		if (deleteBitmap != null) {
			canvas.drawBitmap(deleteBitmap, deleteButtonPos.x + deleteButtonRadius - deleteBitmap.getWidth()/2, deleteButtonPos.y + deleteButtonRadius - deleteBitmap.getHeight()/2, null);
		}
	}

	@Override
	protected void onEndDraw(Canvas canvas) {
		super.onEndDraw(canvas);
	}

	@Override
	public int checkGraphicButtonTouch(PointF point) {
		return checkClickStatus(point);
	}

	/**
	 * Returns the control code plus COMPASS_FLAG (256) for the first hit, checked in the order
	 * delete, rotate, move, arm foot. Returns -1 when unavailable or when nothing is hit; for
	 * example, a delete hit gives 1 + 256 = 257.
	 */
	public int checkClickStatus(PointF point) {
		if (!isAvailable()) {
			return -1;
		}
		PointF reversePoint = new PointF(point.x, point.y);
		float[] pts = new float[]{reversePoint.x, reversePoint.y};
		if (transformMatrix != null) {
			// The touch arrives in canvas coordinates; undoing transformMatrix brings it into the
			// same space as the stored button positions.
			MathUtils.getReverseMatrix(transformMatrix).mapPoints(pts);
			reversePoint.x = pts[0];
			reversePoint.y = pts[1];
		}
		// 检测点击删除按钮
		RectF deleteRect = new RectF(deleteButtonPos.x, deleteButtonPos.y, deleteButtonPos.x + deleteButtonRadius * 2, deleteButtonPos.y + deleteButtonRadius * 2);
		if (deleteRect.contains(reversePoint.x, reversePoint.y)) {
			return MSGraphicControlType.DELETE + MSGraphicControlType.COMPASS_FLAG;
		}

		// 检测点击旋转按钮
		RectF rotateBtnRect = new RectF(rotateButtonPos.x, rotateButtonPos.y, rotateButtonPos.x + rotateButtonSize * 2, rotateButtonPos.y + rotateButtonSize * 2.25f);
		if (rotateBtnRect.contains(reversePoint.x, reversePoint.y)) {
			return MSGraphicControlType.ROTATE + MSGraphicControlType.COMPASS_FLAG;
		}

		// 检测点击平移按钮
		RectF moveBtnRect = new RectF(moveButtonPos.x, moveButtonPos.y, moveButtonPos.x + moveButtonSize * 2, moveButtonPos.y + moveButtonSize * 2);
		if (moveBtnRect.contains(reversePoint.x, reversePoint.y)) {
			return MSGraphicControlType.TRANSFORM + MSGraphicControlType.COMPASS_FLAG;
		}

		// 检测点击转动笔脚按钮
		MathUtils.getReverseMatrix(matrixCompass1).mapPoints(pts);
		RectF rotateCompass1Rect = new RectF(rotateCompass1Pos.x, rotateCompass1Pos.y, rotateCompass1Pos.x + rotateCompass1Size * 1.5f, rotateCompass1Pos.y + rotateCompass1Size * 16);
		if (rotateCompass1Rect.contains(pts[0], pts[1])) {
			return MSGraphicControlType.ROTATE_COMPASS_FOOT + MSGraphicControlType.COMPASS_FLAG;
		}
		return -1;
	}

	/**
	 * 根据位置计算边线大小
	 */
	private void calculateBoundRect() {
		if (bitmapCompass1 == null || bitmapCompass2 == null) {
			return;
		}
		RectF bound1 = new RectF(0, 0, bitmapCompass1.getWidth(), bitmapCompass1.getHeight());
		// The arm rectangle goes through its matrix, so a rotated arm contributes the axis-aligned
		// extent of its rotated box.
		matrixCompass1.mapRect(bound1);
		RectF bound2 = new RectF(originPosition.x, originPosition.y, originPosition.x + bitmapCompass2.getWidth(), originPosition.y + bitmapCompass2.getHeight());
		boundRect.set(bound1);
		boundRect.union(bound2);
	}

	/**
	 * 计算圆规2底座的旋转中心点，即两个圆规的旋转中心
	 */
	private void calcualteCompassRotateCenterPoint() {
		if (bitmapCompass1 == null || bitmapCompass2 == null) return;
		// The shared pivot lies at 63.5% of the base's width and 92.5% of its height; for example,
		// a 200x400 base at (100,50) gives (227,420) before transformMatrix.
		PointF point = new PointF(originPosition.x + bitmapCompass2.getWidth() * 0.635f, originPosition.y + bitmapCompass2.getHeight() * 0.925f);
		if (transformMatrix != null) {
			float[] pts = new float[]{point.x, point.y};
			transformMatrix.mapPoints(pts);
			point.x = pts[0];
			point.y = pts[1];
		}
		compassRotateCenterPoint.set(point.x, point.y);
	}

	/**
	 * 计算圆规1滑块部分的落笔点位置
	 */
	private void calculateCompass1FootPoint() {
		if (bitmapCompass1 == null || bitmapCompass2 == null) {
			return;
		}
		// The foot point is fixed in the arm bitmap at 26% of its width and 92.5% of its height.
		// It is then carried by the arm matrix and the transform, so it follows both the arm angle
		// and any move of the whole tool.
		PointF point = new PointF(bitmapCompass1.getWidth() * 0.26f, bitmapCompass1.getHeight() * 0.925f);
		Matrix compass1Matrix = new Matrix();
		compass1Matrix.postConcat(matrixCompass1);
		if (transformMatrix != null) {
			compass1Matrix.postConcat(transformMatrix);
		}
		float[] pts = new float[]{point.x, point.y};
		compass1Matrix.mapPoints(pts);
		compass1FootPoint.set(pts[0], pts[1]);
	}

	/**
	 * 计算圆规1的旋转中心点
	 */
	private void calculateCompass1RotateCenterPoint() {
		if (bitmapCompass1 == null || bitmapCompass2 == null) return;
		// This is the same pivot that recalculateMatrixs rotates the arm about, but returned in
		// canvas coordinates.
		PointF point = new PointF(originPosition.x + bitmapCompass2.getWidth() /2, originPosition.y + bitmapCompass2.getHeight() * 0.305f);
		if (transformMatrix != null) {
			float[] pts = new float[]{point.x, point.y};
			transformMatrix.mapPoints(pts);
			point.x = pts[0];
			point.y = pts[1];
		}
		compass1CenterPoint.set(point.x, point.y);
	}

	public PointF getCompass1RotatedCenterPoint() {
		return compass1CenterPoint;
	}

	public PointF getCompass1FootPoint() {
		return compass1FootPoint;
	}

	public PointF getCompass2RotatedCenterPoint() {
		return compassRotateCenterPoint;
	}

	public float getCompass1Rotate() {
		return rotatedCompass1;
	}
	/// ****** 控制点位置计算函数 ****************///
	private void calulateButtonPos() {
		if (bitmapCompass2 == null) return;
		// 计算删除按钮位置
		deleteButtonPos.x = originPosition.x + bitmapCompass2.getWidth() * 0.5f - deleteButtonRadius;
		deleteButtonPos.y = originPosition.y + bitmapCompass2.getHeight() * 0.01f;
		calculateRotateButtonPos();
		calculateMoveButtonPos();
		calculateRotateCompass1Pos();
	}

	private void calculateRotateButtonPos() {
		if (bitmapCompass2 == null) return;
		rotateButtonPos.x = originPosition.x + bitmapCompass2.getWidth() /2 - rotateButtonSize;
		rotateButtonPos.y = originPosition.y + bitmapCompass2.getHeight() * 0.1f;
	}

	private void calculateMoveButtonPos() {
		if (bitmapCompass2 == null) return;
		moveButtonPos.x = originPosition.x + bitmapCompass2.getWidth() /2 - moveButtonSize;
		// The move square spans twice moveButtonSize on each side and is centred on the arm pivot
		// at 30.5% of the base height.
		moveButtonPos.y = originPosition.y + bitmapCompass2.getHeight() * 0.305f - moveButtonSize;
	}

	private void calculateRotateCompass1Pos() {
		if (bitmapCompass1 == null) return;
		// Stored in arm-bitmap coordinates, not offset by the origin, to match the inverse arm
		// mapping in checkClickStatus and the canvas.concat in drawRotateCompass1Button.
		rotateCompass1Pos.x = bitmapCompass1.getWidth() * 0.15f;
		rotateCompass1Pos.y = bitmapCompass1.getHeight() * 0.35f;
	}

	/// ****** 控制点绘制函数 ******************///
	private void drawRotateButton(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(("#bbFFFF")));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rotateButtonPos.x, rotateButtonPos.y, rotateButtonPos.x + rotateButtonSize * 2, rotateButtonPos.y + rotateButtonSize * 2.25f, paint);
	}

	private void drawMoveButton(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(("#bbFFFF")));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(moveButtonPos.x, moveButtonPos.y, moveButtonPos.x + moveButtonSize * 2, moveButtonPos.y + moveButtonSize * 2, paint);
	}

	private void drawRotateCompass1Button(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(("#bbFFFF")));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		int saveCount = canvas.save();
		canvas.concat(matrixCompass1);
		canvas.drawRect(rotateCompass1Pos.x, rotateCompass1Pos.y, rotateCompass1Pos.x + rotateCompass1Size * 1.5f, rotateCompass1Pos.y + rotateCompass1Size * 18, paint);
		canvas.restoreToCount(saveCount);
	}

	public void setOriginPosition(PointF position) {
		// The matrices are rebuilt before the points, button positions and bound that read them.
		this.originPosition.set(position);
		recalculateMatrixs();
		calcualteCompassRotateCenterPoint();
		calculateCompass1RotateCenterPoint();
		calculateCompass1FootPoint();
		calulateButtonPos();
		calculateBoundRect();
	}

	public PointF getOriginPosition() {
		return originPosition;
	}

	public void setBitmapCompass1(Bitmap bitmapCompass1) {
		this.bitmapCompass1 = bitmapCompass1;
		// Button sizes scale with the arm width; for example, width 100 gives 15 for the arm-foot
		// and rotate buttons and 25 for the move button.
		rotateCompass1Size = bitmapCompass1.getWidth() * 0.15f;
		rotateButtonSize = bitmapCompass1.getWidth() * 0.15f;
		moveButtonSize = bitmapCompass1.getWidth() * 0.25f;
		recalculateMatrixs();
		calcualteCompassRotateCenterPoint();
		calculateCompass1RotateCenterPoint();
		calculateCompass1FootPoint();
		calculateBoundRect();
	}

	public void setBitmapCompass2(Bitmap bitmapCompass2) {
		this.bitmapCompass2 = bitmapCompass2;
		recalculateMatrixs();
		calcualteCompassRotateCenterPoint();
		calculateCompass1RotateCenterPoint();
		calculateCompass1FootPoint();
		calulateButtonPos();
		calculateBoundRect();
	}

	public void setCompass1Rotated(float degree) {
		// Only the arm matrix, the foot point and the bound depend on the angle, so the pivots and
		// button positions are left as they are.
		rotatedCompass1 = degree;
		recalculateMatrixs();
		calculateCompass1FootPoint();
		calculateBoundRect();
	}

	public void setDeleteButtonBitmap(Bitmap bitmap) {
		deleteBitmap = bitmap;
	}

	@Override
	public void transform(Matrix matrix) {
		// During a move only the foot point is refreshed; the two pivot points are recomputed in
		// transformEnd.
		super.transform(matrix);
		calculateCompass1FootPoint();
	}

	@Override
	public void transformEnd() {
		calculateCompass1RotateCenterPoint();
		calcualteCompassRotateCenterPoint();
		calculateCompass1FootPoint();
	}

	@Override
	public void setTransformMatrix(Matrix matrix) {
		// The new Matrix holds a copy, so later changes to the caller's matrix don't move the
		// compass.
		this.transformMatrix = new Matrix();
		transformMatrix.set(matrix);
	}

	/**
	 * 获取边框大小
	 * @return 边框大小
	 */
	@Override
	public RectF getBound() {
		// boundRect is copied so that mapping through the transform leaves the stored
		// untransformed bound intact.
		RectF bound = new RectF(boundRect);
		if (getTransformMatrix() != null) {
			transformMatrix.mapRect(bound);
		}
		return bound;
	}

	@Override
	public void addChild(MSGraphic graphic) {
		// The compass takes no children; the argument is ignored.
		return;
	}
}
