/*
 * Selects the route AppUtil.installApp uses: intent, su shell or service.
 */
package com.sylarix.upgrade.bean;

public enum InstallWay {

    DEFAULT,
    SILENT,
    P34A0


}
