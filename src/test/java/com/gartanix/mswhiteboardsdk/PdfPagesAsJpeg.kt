/*
 * Replaces PdfDocument under Robolectric so that code building PDFs can run in tests. startPage
 * hands back a page whose canvas draws into a new bitmap kept in pages, and writeTo turns those
 * bitmaps into a minimal PDF. finishPage and close do nothing, so the bitmaps stay in the list.
 * writeTo should follow all startPage calls, since it reads pages once.
 */
package com.gartanix.mswhiteboardsdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The platform's PDF writer is native and absent under Robolectric: here each page is drawn into a
 * bitmap and written as one JPEG image per PDF page.
 */
@Implements(PdfDocument::class)
class PdfPagesAsJpeg {
    private val pages = mutableListOf<Bitmap>()

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { pages += it }
        // Page has a non-public constructor taking a Canvas and a PageInfo; reflection opens it so
        // the returned page draws into the kept bitmap.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(bitmap), info)
    }

    @Implementation fun finishPage(page: PdfDocument.Page) {}

    @Implementation fun close() {}

    @Implementation fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // obj records each object's byte offset before writing it and numbers objects from 1 in
        // call order, so offsets[n-1] is the offset of object n.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Object numbers follow from the call order: catalog 1, page tree 2, then page i is 3+3i,
        // its content 4+3i and its image 5+3i; with two pages, Kids is [3 0 R 6 0 R].
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
        pages.forEachIndexed { i, bitmap ->
            val (w, h) = bitmap.width to bitmap.height
            // The bitmap is compressed as JPEG at quality 90 and embedded with DCTDecode; JPEG has
            // no alpha channel, so transparency is lost.
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // The content stream scales the unit image square to w by h at the origin, so the
            // image fills the MediaBox.
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        // Entry 0 is the free head, then one zero-padded 10-digit offset per object; startxref
        // gives the byte where xref begins.
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
