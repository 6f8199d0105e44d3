package com.gartanix.mswbframework.graphic;

/**
 * 自定义图形控制点类型
 */
public class MSGraphicControlType {
	
	public static int DELETE = 1;		// 删除图形
	public static int ROTATE = 2;		// 旋转图形
	public static int STRETCH = 3;		// 拉伸图形
	public static int TRANSFORM = 4;	// 移动位置
	
	// 虚拟教具
	public static int PROTRACTOR = 5;	// 点击了量角器
	public static int CREATE_PROTRACTOR = 6;	// 生成画线的能力
	
    public static int DRAWRULER = 16;    //画完尺子后的移动位置

	/**
	 * Equals 256, above every action code, so testing code & COMPASS_FLAG is enough. Example:
	 * ROTATE from the compass is 258.
	 */
	public static int COMPASS_FLAG = 1<<8;	// 判断一个点击事件是否在圆规范围内
	public static int ROTATE_COMPASS_FOOT = 7; // 圆规, 点击了转动圆规脚按钮
}
