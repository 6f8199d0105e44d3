package com.gartanix.mars;

import android.content.Context;

/**
 * Package-private engine contract; MarsV1Engine names itself "v1".
 */
interface MarsEngine {
    String name();

    void initialMars(Context context, MarsServiceProfileFactory factory);

    int startTask(CGITask cgiTask);

    void onCreate(boolean isFirstStartup);

    void onForeground(boolean isForeground);

    void makesureLongLinkConnected();

    void onDestroy();
}
