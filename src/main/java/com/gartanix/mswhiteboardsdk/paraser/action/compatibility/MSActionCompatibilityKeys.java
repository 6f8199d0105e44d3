/*
 * JSON field-name constant for compatibility actions, shared by their loader and saver.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.compatibility;

public class MSActionCompatibilityKeys {

	public static final String KEY_TRANSFORMMATRIX = "m_list";
}
