/*
 * Exports whiteboard pages to a PDF through the android PdfDocument API. Each page is snapshotted
 * into one reused 1080×720 bitmap, and that bitmap is drawn onto a PDF page of the same size. The
 * progress listener is called after each page is finished. The finished document is then written
 * to a file, and it is closed whether or not writing succeeds.
 */
package com.gartanix.mswbframework.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PDFUtils {

    private static final String TAG = "PDFUtils";

    private OnProgressListener mProgress;

    /**
     * A name ending in ".pdf" is the output path itself; any other value is treated as a
     * directory, so "/sdcard/out" writes "/sdcard/out/wb.pdf".
     */
    public void save2PDF(List<MSPage> mBoardPages, String fileName) {
        System.out.println("PDFUtils: fileName: " + fileName);
        int pageCount = mBoardPages.size();
        PdfDocument pdfDocument = new PdfDocument();
        // Every page reuses this one PageInfo, whose page-number argument is pageCount.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1080, 720, pageCount).create();
        Bitmap bitmap = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888);
        for (int index = 0; index < pageCount; index++) {
            MSPage page = mBoardPages.get(index);
            PdfDocument.Page pdfPage = pdfDocument.startPage(pageInfo);
            Canvas canvas = pdfPage.getCanvas();
            // The shared bitmap is cleared to white before each page so that the previous page's
            // strokes do not show through; page content outside 1080×720 is clipped.
            bitmap.eraseColor(Color.WHITE);
            Canvas bitmapCanvas = new Canvas(bitmap);
            page.snapShotToBitmap(bitmapCanvas);
            canvas.drawBitmap(bitmap, 0, 0, null);
            pdfDocument.finishPage(pdfPage);
            if (mProgress != null) {
                // Reports the zero-based index after finishPage, so the last call is pageCount -
                // 1.
                mProgress.onProgress(index);
            }
        }
        File file;
        if (fileName.endsWith(".pdf")) {
            file = new File(fileName);
        } else {
            file = new File(fileName, "wb.pdf");
        }
        // Creates any missing parent directories; if that fails, opening the FileOutputStream
        // throws and the catch logs it and rethrows it.
        makeDir(file.getParentFile());
        // The bitmap is recycled only when writing succeeds. Failures are logged and rethrown
        // wrapped in a RuntimeException, and the finally block closes pdfDocument in every case.
        try (OutputStream outputStream = new FileOutputStream(file);) {
            pdfDocument.writeTo(outputStream);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.out.println("PDFUtils: success fileName: " + fileName);
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pdf_export_fail", "save2PDF failed", e, null);
            throw new RuntimeException(e);
        } finally {
            pdfDocument.close();
        }
    }

    /**
     * Closes each non-null resource in turn; a failure is logged and the remaining resources are
     * still closed.
     */
    private void closes(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();

                } catch (IOException e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pdf_close_resource_fail", "close resource failed while exporting pdf", e, null);

                }
            }
        }
    }

    private void makeDir(File p) {
        if (!p.exists()) {
            p.mkdirs();
        }
    }
}
