/*
 * Declares SaveWBFileDialog as a class with no body or members.
 */
package com.gartanix.mswhiteboardsdk.dialog

class SaveWBFileDialog
