package com.gartanix.mswhiteboardsdk.view.actionview

/**
 * One constant per toolbar action. Ordinals follow declaration order.
 */
enum class ActionType {
    // 画笔、文字、几何、荧光笔
    PEN,
    TEXT_PEN,
    LINE,
    MARKER,
    // 擦除
    ERASE,
    // 框选
    CHOOSE,
    // 形状
    SHAPE,
    // 撤销、恢复、菜单
    UNDO,
    REDO,
    MENU,

    // 白板操作图标
    ADD,        // 新建页
    PREVIOUS,   // 上一页
    NEXT,       // 下一页
    DELETE,     // 删除页
    CLEAR,      // 清除
    SNAPSHOTS,  // 快照
    SETTINGS,   // 设置

    CLOSE,
    SAVE,
    OPENANNOTATION,

    // 触摸、工具
    TOUCH,
    TOOLS
}
