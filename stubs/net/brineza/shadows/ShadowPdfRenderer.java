// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric cannot run: a Robolectric shadow that
// reads the page count and the page sizes (MediaBox, in points) from the file and renders nothing.
package net.brineza.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer m_realRenderer;
    private ParcelFileDescriptor m_input;
    // width and height of each page, in file order
    private final List<int[]> m_pageSizes = new ArrayList<int[]>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        m_input = input;
        String content;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!content.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher inherited = MEDIA_BOX.matcher(content);
        int[] defaultSize = inherited.find() ? size(inherited) : new int[] { 612, 792 };
        Matcher object = OBJECT.matcher(content);
        while (object.find()) {
            if (PAGE.matcher(object.group(1)).find()) {
                Matcher box = MEDIA_BOX.matcher(object.group(1));
                m_pageSizes.add(box.find() ? size(box) : defaultSize);
            }
        }
    }

    private static int[] size(Matcher box)
    {
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) {
            v[i] = Float.parseFloat(box.group(i + 1));
        }
        return new int[] { Math.round(v[2] - v[0]), Math.round(v[3] - v[1]) };
    }

    @Implementation
    protected int getPageCount()
    {
        return m_pageSizes.size();
    }

    /**
     * Android's PdfRenderer throws IllegalStateException when the renderer is closed or another
     * page is still open, but this stub only checks the index.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        if (index < 0 || index >= m_pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, m_realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException
    {
        m_input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        private int[] m_size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index)
        {
            m_size = ((ShadowPdfRenderer)Shadow.extract(renderer)).m_pageSizes.get(index);
        }

        @Implementation
        protected int getWidth()
        {
            return m_size[0];
        }

        @Implementation
        protected int getHeight()
        {
            return m_size[1];
        }

        /**
         * The stub draws nothing and leaves the bitmap as it was, whereas Android's renderer draws
         * the page into it and rejects a bitmap that is not ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        {
        }

        @Implementation
        protected void close()
        {
        }
    }
}
