/*
 * Hands out integer shape-type ids from a shared counter as the class initializes, with field
 * initializers and static blocks running in textual order. For example, TYPE_TRACE is 1 and
 * TYPE_TRIANGLE, which MSGraphicTriangle.getType returns, is 14.
 */
package com.gartanix.mswbframework.graphic;

public class MSGraphicType
{
	/**
	 * Each id comes from this counter, so inserting or reordering a line shifts the ids of every
	 * later type.
	 */
	public static int CURRENT_TYPE = 1;
	public static int TYPE_TRACE = CURRENT_TYPE ++;
	public static int TYPE_DASHLINE = CURRENT_TYPE ++;
	public static int TYPE_NOTE = CURRENT_TYPE ++;
	public static int TYPE_PIC = CURRENT_TYPE ++;
	public static int TYPE_PATHRECT = CURRENT_TYPE ++;
	public static int TYPE_ROUNDRECT = CURRENT_TYPE ++;
	public static int TYPE_SELECTED = CURRENT_TYPE ++;
	public static int TYPE_FQSELECT = CURRENT_TYPE ++;
	public static int TYPE_LINE = CURRENT_TYPE ++;
	public static int TYPE_OVAL = CURRENT_TYPE ++;
	public static int TYPE_SIMPLEDASHLINE = CURRENT_TYPE ++;
	public static int TYPE_CIRCLE = CURRENT_TYPE ++;
	public static int TYPE_ARROWLINE = CURRENT_TYPE ++;
	public static int TYPE_TRIANGLE = CURRENT_TYPE ++;
	public static int TYPE_HEXAGON = CURRENT_TYPE ++;
	public static int TYPE_QUADRILATERAL = CURRENT_TYPE ++;
	public static int TYPE_GRID = CURRENT_TYPE ++;
	public static int TYPE_ARC = CURRENT_TYPE ++;
	public static int TYPE_PROTRACTOR = CURRENT_TYPE ++;
	public static int TYPE_RULER = CURRENT_TYPE ++;
	public static int TYPE_STRAIGHT_RULERTAG = CURRENT_TYPE ++;
	public static int TYPE_TRIANGLE_RULERTAG = CURRENT_TYPE ++;
	public static int TYPE_CUBE = CURRENT_TYPE ++;
	public static int TYPE_CYLINDER = CURRENT_TYPE ++;
	public static int TYPE_CONE = CURRENT_TYPE ++;
	public static int TYPE_RULER_STRIGHT = CURRENT_TYPE ++;
	public static int TYPE_RULER_TRIANGLE = CURRENT_TYPE ++;
	public static int TYPE_RULER_EQUILATERAL_TRIANGLE = CURRENT_TYPE ++;
	public static int TYPE_RULER_PROTRACTOR = CURRENT_TYPE ++;

	public static int TYPE_TEXT = CURRENT_TYPE ++;
	public static int TYPE_3DCIRCLE = CURRENT_TYPE ++;
	public static int TYPE_HALF3DCIRCLE = CURRENT_TYPE ++;
	public static int TYPE_EQUAL3DTRIANGLE = CURRENT_TYPE ++;
	public static int TYPE_PYRAMID = CURRENT_TYPE ++;
	public static int TYPE_PLEAT = CURRENT_TYPE ++;
	public static int TYPE_ERASURE_ROATE = CURRENT_TYPE++;

	public static int TYPE_ERASURE_ROUNDRECT = CURRENT_TYPE++;
	public static int TYPE_MINDMAP_NODE = CURRENT_TYPE++; // 脑图
	public static int TYPE_NEWNOTE = CURRENT_TYPE++;
	public static int TYPE_RULER_COMPASS = CURRENT_TYPE++; // 圆规
	/**
	 * The pre-increment stores the bumped value: TYPE_RULER_COMPASS takes 40 and leaves the
	 * counter at 41, then this line raises the counter to 42 and takes 42, so no field here gets
	 * 41.
	 */
	public static int TYPE_NAME_LABEL = ++CURRENT_TYPE; // 姓名条

	// TYPE_NEWNOTE is moved up with the counter after each of these types
	static {
		// Runs between TYPE_NAME_LABEL's initializer and TYPE_PENTAGON's, so it reads the counter
		// exactly as that pre-increment left it.
		TYPE_NEWNOTE = CURRENT_TYPE++;
	}

	public static int TYPE_PENTAGON = CURRENT_TYPE++; //五边形
	public static int TYPE_CAPSULERECT = ++CURRENT_TYPE; //胶囊形

	static {
		TYPE_NEWNOTE = CURRENT_TYPE++;
	}

	public static int TYPE_RHOMBUS = CURRENT_TYPE++; //菱形
	public static int TYPE_PARALLELOGRAME = ++CURRENT_TYPE; //平行四边形

	static {
		TYPE_NEWNOTE = CURRENT_TYPE++;
	}

	public static int TYPE_POLYLINE = CURRENT_TYPE++; //折线
	public static int TYPE_POLYGON = ++CURRENT_TYPE; //多边形

	static {
		TYPE_NEWNOTE = CURRENT_TYPE++;
	}

	/**
	 * Takes the last id; any type added below continues from the counter this line leaves.
	 */
	public static int TYPE_ELLIPSE = CURRENT_TYPE++; //椭圆
}
