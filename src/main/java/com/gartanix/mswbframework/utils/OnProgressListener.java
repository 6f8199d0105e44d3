/*
 * Callback for export progress; PDFUtils passes the zero-based index of each page it finishes.
 */
package com.gartanix.mswbframework.utils;

public interface OnProgressListener {
    void onProgress(int currPage);
}
