package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Offers actions shown as a title with a label under it.
 */
public abstract class ActionListDialog extends ActionsDialog {

    public interface DialogAction {

        String getTitle(Context context);

        String getLabel(Context context);

        int getId();
    }

    protected abstract List<? extends DialogAction> getActions();

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<DialogAction>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, (List<DialogAction>) getActions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle(getContext()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getLabel(getContext()));
                return view;
            }
        };
    }
}
