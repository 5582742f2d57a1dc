/*
 * Builds a focusable popup whose content is a ListView of DialogItemsAdapter rows over the given
 * actions.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionsDialog.DialogAction;
import ru.pelraro.fragments.adapter.DialogItemsAdapter;

/**
 * A drop-down list of actions, each with its icon; the list's item click listener gets the
 * action picked. A touch outside closes it.
 */
public class ActionsPopupWindow<T extends DialogAction> extends PopupWindow {

    public ActionsPopupWindow(Context context, List<T> actions, AdapterView.OnItemClickListener listener) {
        super(context);
        ListView list = new ListView(context);
        list.setAdapter(new DialogItemsAdapter<T>(context, actions));
        // Picking an item does not dismiss the popup here, so the listener has to call dismiss.
        list.setOnItemClickListener(listener);
        setContentView(list);
        // The width is fixed from actions_popup_width, and the height follows the list's content.
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.actions_popup_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.popup_bg)));
        setOutsideTouchable(true);
        // Being focusable lets the popup take key events, so the back key closes it as well as an
        // outside touch.
        setFocusable(true);
    }
}
