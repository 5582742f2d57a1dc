/*
 * Composite command that estimates, for a list of attachments, how large they would be at each
 * scale level. The constructor queues one CalcImageAttachSizesCommand for every image attachment
 * and every ScaleSize. Non-image attachments go straight into every bucket unchanged. As each
 * child finishes, onExecuteCommand records its size into the shared AttachScalesData, which is
 * also the command's result. Each bucket keeps a running size total, the list of entries to send
 * and a flag showing whether any image at that scale would actually be resampled.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.res.Resources;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.attachments.MailAttachEntryWrapper;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;

public class CalcImageAttachSizes extends CompositeCommand {

    private final AttachScalesData scales = new AttachScalesData();

    @Override
    public Object getResult() {
        return getScales();
    }

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, ArrayList<MailAttacheEntry> attaches) {
        super(context, mailboxContext);
        MailAttacheEntry entry;
        String contentType;
        for (MailAttacheEntry attach : attaches) {
            contentType = attach.getContentType();
            // An image is any entry whose content type contains "image", such as "image/png". An
            // entry with no known type (a null content type) counts as a non-image.
            if (contentType == null || !contentType.contains("image")) {
                // Non-image entries are added to every bucket without touching the totals, so the
                // totals cover images only.
                scales.addToAll(attach);
                continue;
            }
            for (ScaleSize scaleSize : ScaleSize.values()) {
                // Wrapped entries are unwrapped so each child measures the underlying attachment;
                // recordScaledEntry wraps them again with the new sample size.
                if (attach instanceof MailAttachEntryWrapper) {
                    entry = ((MailAttachEntryWrapper) attach).getWrappedEntry();
                } else {
                    entry = attach;
                }
                addCommand(new CalcImageAttachSizesCommand(context, new CalcImageAttachSizesCommand.Params(entry, scaleSize)));
            }
        }
    }

    /**
     * Synchronized because child results are recorded while callers may read the data; the field
     * itself is final.
     */
    public synchronized AttachScalesData getScales() {
        return scales;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A null child result is skipped, so that attachment is missing from that scale's bucket.
        // The casts hold because only CalcImageAttachSizesCommand children are queued.
        if (result != null) {
            ScaleSize scaleSize = ((CalcImageAttachSizesCommand.Params) command.getParams()).getScaleSize();
            double scaledSize = ((CalcImageAttachSizesCommand.SizeResult) result).getSize();
            int sampleSize = ((CalcImageAttachSizesCommand.SizeResult) result).getSampleSize();
            MailAttacheEntry attach = ((CalcImageAttachSizesCommand.Params) command.getParams()).getAttach();
            scales.recordScaledEntry(scaleSize, scaledSize, attach, sampleSize);
        }
        return result;
    }

    /**
     * Scale levels shown in a dialog list; ACTUAL has maxPixels 0. scaleFactor is a mutable field
     * on each enum constant, so a value set through setScaleFactor is shared by everything that
     * uses that constant.
     */
    public static enum ScaleSize implements ActionListDialog.DialogAction {
        SMALL(480, R.string.scale_attach_small, R.string.resize_small),
        MEDIUM(960, R.string.scale_attach_medium, R.string.resize_medium),
        BIG(1920, R.string.scale_attach_big, R.string.resize_large),
        ACTUAL(0, R.string.actual, R.string.resize_actual);

        private double scaleFactor;
        private int maxPixels;
        private int titleRes;
        private int labelRes;

        private ScaleSize(int maxPixels, int titleRes, int labelRes) {
            this.maxPixels = maxPixels;
            this.titleRes = titleRes;
            this.labelRes = labelRes;
        }

        public int getMaxPixels() {
            return maxPixels;
        }

        @Override
        public String getTitle(Context context) {
            Resources resources = context.getResources();
            // The displayed size is scaleFactor reduced once more by 1024 when it is above 1024,
            // paired with the matching unit string.
            return resources.getString(titleRes, normalizeSize(scaleFactor), getUnitLabel(context, scaleFactor));
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(labelRes);
        }

        @Override
        public int getId() {
            // Every constant reports the same id, 0.
            return 0;
        }

        private double normalizeSize(double size) {
            if (size > 1024) {
                return size / 1024;
            }
            return size;
        }

        public void setScaleFactor(double factor) {
            // Divides by 1024 when storing. For example, setScaleFactor(3145728) stores 3072,
            // which getTitle shows as 3.0 with the megobytes string. setScaleFactor(512000) stores
            // 500, which is shown with the kilobytes string.
            scaleFactor = factor / 1024;
        }

        private String getUnitLabel(Context context, double size) {
            return context.getString(size > 1024 ? R.string.megobytes : R.string.kilobytes);
        }
    }

    public static class AttachScalesData implements Serializable {
        /**
         * The double-brace initializer fills the map with all four ScaleSize keys, so buckets.get
         * never returns null for any constant.
         */
        Map<ScaleSize, SizeBucket> buckets = new HashMap<ScaleSize, SizeBucket>() {{
            put(ScaleSize.SMALL, new SizeBucket());
            put(ScaleSize.MEDIUM, new SizeBucket());
            put(ScaleSize.BIG, new SizeBucket());
            put(ScaleSize.ACTUAL, new SizeBucket());
        }};

        public void recordScaledEntry(ScaleSize size, double scaledSize, MailAttacheEntry entry, int sampleSize) {
            SizeBucket sizeBucket = buckets.get(size);
            sizeBucket.addTotal(scaledSize);
            MailAttacheEntry entryToAdd;
            // ACTUAL keeps the original entry; every other scale stores a wrapper that carries the
            // sample size and the scaled size.
            if (size == ScaleSize.ACTUAL) {
                entryToAdd = entry;
            } else {
                entryToAdd = new MailAttachEntryWrapper(entry, sampleSize, scaledSize);
            }
            sizeBucket.addEntry(entryToAdd);
            // A bucket becomes flagged once any image at a non-ACTUAL scale gets a sample size
            // other than 1, and nothing here clears the flag. For example, a sample size of 2 at
            // SMALL flags the SMALL bucket.
            if (!sizeBucket.isFlagged() && sampleSize != 1 && size != ScaleSize.ACTUAL) {
                sizeBucket.setFlagged(true);
            }
        }

        public double getTotalSize(ScaleSize size) {
            return buckets.get(size).getTotal();
        }

        public List<MailAttacheEntry> getEntries(ScaleSize size) {
            return buckets.get(size).getEntries();
        }

        public boolean isResized(ScaleSize size) {
            return buckets.get(size).isFlagged();
        }

        public void addToAll(MailAttacheEntry attach) {
            for (SizeBucket bucket : buckets.values()) {
                bucket.addEntry(attach);
            }
        }

        /**
         * The ACTUAL bucket is never flagged by recordScaledEntry, so only a real downscale makes
         * this return true.
         */
        public boolean hasResized() {
            for (SizeBucket bucket : buckets.values()) {
                if (bucket.isFlagged()) {
                    return true;
                }
            }
            return false;
        }

        private static class SizeBucket implements Serializable {

            private double total;
            private boolean flagged;
            private List<MailAttacheEntry> entries;

            {
                entries = new ArrayList<MailAttacheEntry>();
            }


            public double getTotal() {
                return total;
            }

            public void addTotal(double size) {
                total += size;
            }

            public boolean isFlagged() {
                return flagged;
            }

            public void setFlagged(boolean flagged) {
                this.flagged = flagged;
            }

            public List<MailAttacheEntry> getEntries() {
                return entries;
            }

            public void addEntry(MailAttacheEntry entry) {
                entries.add(entry);
            }

        }
    }
}
