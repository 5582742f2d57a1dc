package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import java.util.Collections;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.Flurry;

/**
 * Lists the folders of the current account to move the mails under "mail_ids" to; the folder they
 * are in is disabled. A pick logs the move event, if any, and moves the mails through
 * MoveMailWorkDialog, whose result goes where this dialog's would, under the move request code.
 */
public class FolderSelectionDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private FolderListAdapter adapter;

    public static FolderSelectionDialog newInstance(int titleRes, long folderId, String... mailIds) {
        FolderSelectionDialog dialog = new FolderSelectionDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putLong("folder_id", folderId);
        args.putStringArray("mail_ids", mailIds);
        dialog.setArguments(args);
        return dialog;
    }

    public static FolderSelectionDialog newInstance(Flurry.BaseActionMoveEvent event, int titleRes, long folderId, String... mailIds) {
        FolderSelectionDialog dialog = newInstance(titleRes, folderId, mailIds);
        dialog.getArguments().putSerializable("flurry", event);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String login = ((MailApplication) getActivity().getApplicationContext()).getDataManager()
                .getMailboxContext().getProfile().getLogin();
        adapter = new FolderListAdapter(getActivity(), Collections.singletonList(getArguments().getLong("folder_id")), login, null);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return new AlertDialogBuilder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .create().getDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MailBoxFolder folder = adapter.getFolder(position);
        Flurry.BaseActionMoveEvent event = (Flurry.BaseActionMoveEvent) getArguments().getSerializable("flurry");
        if (event != null) {
            event.setFromFolderId(getArguments().getLong("folder_id"));
            event.setToFolderId(folder.getId());
            event.execute();
        }
        BaseProgressDialog workDialog = MoveMailWorkDialog.newInstance(folder.getId(), getArguments().getStringArray("mail_ids"));
        workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_MOVE_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(workDialog, "MoveCompleteDialog").commitAllowingStateLoss();
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregister();
        }
        super.onDestroy();
    }
}
