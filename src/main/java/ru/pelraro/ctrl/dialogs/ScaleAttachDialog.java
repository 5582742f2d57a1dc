package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;

/**
 * Offers the sizes the image attachments can be sent in, each with the total it comes to. The
 * attachments of the size picked go to the target under "extra_scaled_attachments".
 */
public class ScaleAttachDialog extends ActionListDialog {

    public static ScaleAttachDialog newInstance(int titleRes, CalcImageAttachSizes.AttachScalesData scales) {
        ScaleAttachDialog dialog = new ScaleAttachDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putSerializable("scales", scales);
        dialog.setArguments(args);
        return dialog;
    }

    private CalcImageAttachSizes.AttachScalesData getScales() {
        return (CalcImageAttachSizes.AttachScalesData) getArguments().getSerializable("scales");
    }

    @Override
    protected List<CalcImageAttachSizes.ScaleSize> getActions() {
        for (CalcImageAttachSizes.ScaleSize size : CalcImageAttachSizes.ScaleSize.values()) {
            size.setScaleFactor(getScales().getTotalSize(size));
        }
        return Arrays.asList(CalcImageAttachSizes.ScaleSize.values());
    }

    @Override
    protected void onActionSelected(int position) {
        CalcImageAttachSizes.ScaleSize size = CalcImageAttachSizes.ScaleSize.values()[position];
        Intent data = new Intent();
        data.putExtra("extra_scaled_attachments", new ArrayList<>(getScales().getEntries(size)));
        setResult(Activity.RESULT_OK, data);
    }
}
