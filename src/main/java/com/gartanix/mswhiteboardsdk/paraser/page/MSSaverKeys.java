/*
 * Names the top-level map keys of a saved whiteboard, such as canvas size, file number, save time,
 * pages, graphics, actions and whiteboard status.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

/**
 * @Description 保存时候的key键
 */
public class MSSaverKeys {
    /**
     * MSLoaderUtils reads the nested width and height map stored under this key.
     */
    public static final String CANVAS_SIZE = "canvas_size";
    public static final String FILE_NO = "file_number";
    public static final String SAVE_TIME = "save_time";
    public static final String PAGES = "pages";
    public static final String GRAPHICS = "graphics";
    public static final String ACTIONS = "actions";
    public static final String WHITEBOARD_STATUS = "whiteboard_status";
}
