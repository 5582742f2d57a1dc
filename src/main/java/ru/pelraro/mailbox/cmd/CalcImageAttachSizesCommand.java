/*
 * Estimates the byte size an image attachment will have at a chosen scale, along with the
 * subsampling factor that produces it. Unless the scale is ACTUAL, it reads the image twice: first
 * only its dimensions, then a subsampled bitmap that is re-encoded as JPEG just to count the
 * bytes. The smaller of that count and the original file size is returned, and a read failure
 * falls back to the original size.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;

public class CalcImageAttachSizesCommand extends MailCommand<CalcImageAttachSizesCommand.Params, Object> {

    private final Context context;

    public CalcImageAttachSizesCommand(Context context, Params params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute() {
        return calculateSize();
    }

    protected SizeResult calculateSize() {
        final double bytesCount = getParams().getAttach().getFileSizeInBytes();
        if (getParams().getScaleSize() == CalcImageAttachSizes.ScaleSize.ACTUAL) {
            return new SizeResult(bytesCount, 1);
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // With this flag the decode fills only outWidth and outHeight and allocates no pixels, so
        // a large image is measured cheaply.
        bitmapOptions.inJustDecodeBounds = true;
        try {
            try (InputStream in = getParams().getAttach().getInputStreamBlocking(context)) {
                BitmapFactory.decodeStream(in, new Rect(), bitmapOptions);
            }
            // The factor is derived from the larger side, so a 4000x3000 image is judged by 4000
            // against the scale's pixel limit.
            bitmapOptions.inSampleSize = ImageResizeUtils.calculateInSampleSize(
                    Math.max(bitmapOptions.outHeight, bitmapOptions.outWidth),
                    getParams().getScaleSize().getMaxPixels());
            bitmapOptions.inJustDecodeBounds = false;
            // A factor of 1 means no downscaling, so decoding and re-encoding would cost work
            // without shrinking anything.
            if (bitmapOptions.inSampleSize == 1) {
                return new SizeResult(bytesCount, bitmapOptions.inSampleSize);
            }
            double size;
            // A fresh stream is opened because the bounds pass consumed the first one.
            try (InputStream in = getParams().getAttach().getInputStreamBlocking(context)) {
                size = compressedSize(BitmapFactory.decodeStream(in, new Rect(), bitmapOptions));
            }
            // Example: a 2,000,000 byte file re-encoded at factor 4 to 600,000 bytes yields
            // (600000, 4); had re-encoding given 2,100,000 bytes, it yields (2000000, 1).
            return size < bytesCount
                    ? new SizeResult(size, bitmapOptions.inSampleSize)
                    : new SizeResult(bytesCount, 1);
        } catch (IOException e) {
            return new SizeResult(bytesCount, 1);
        }
    }

    /**
     * Measures the JPEG size at quality 100 by writing into a counting stream rather than keeping
     * the bytes; the bitmap is recycled afterwards, so callers must not use it again.
     */
    private double compressedSize(Bitmap bitmap) {
        ByteCountingOutputStream out = new ByteCountingOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        bitmap.recycle();
        return out.getBytesWritten();
    }

    public static class SizeResult {
        private final double size;
        private final int sampleSize;

        public SizeResult(double size, int sampleSize) {
            this.size = size;
            this.sampleSize = sampleSize;
        }

        public double getSize() {
            return size;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }

    public static class Params {
        private final MailAttacheEntry attach;
        private final CalcImageAttachSizes.ScaleSize scaleSize;

        public Params(MailAttacheEntry attach, CalcImageAttachSizes.ScaleSize scaleSize) {
            this.attach = attach;
            this.scaleSize = scaleSize;
        }

        public CalcImageAttachSizes.ScaleSize getScaleSize() {
            return scaleSize;
        }

        public MailAttacheEntry getAttach() {
            return attach;
        }

        /**
         * attach and scaleSize must be non-null here and in hashCode, since both are dereferenced.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            Params params = (Params) o;
            if (!attach.equals(params.attach)) {
                return false;
            }
            return scaleSize == params.scaleSize;
        }

        @Override
        public int hashCode() {
            int result = attach.hashCode();
            result = 31 * result + scaleSize.hashCode();
            return result;
        }
    }

}
