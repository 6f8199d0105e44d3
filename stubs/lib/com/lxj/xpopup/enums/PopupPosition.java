/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): the sides of its
 * anchor an attached popup can be forced to.
 */
package com.lxj.xpopup.enums;

/**
 * Only Top and Right exist here. XPopup's enum also has Left and Bottom.
 */
public enum PopupPosition {
    Top,
    Right
}
