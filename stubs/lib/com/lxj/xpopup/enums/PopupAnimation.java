/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): the show animations
 * the whiteboard popups pick.
 */
package com.lxj.xpopup.enums;

/**
 * There are only two values here. XPopup's enum has many more, such as ScaleAlphaFromCenter.
 */
public enum PopupAnimation {
    ScrollAlphaFromBottom,
    ScrollAlphaFromLeft
}
