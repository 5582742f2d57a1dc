/*
 * Adds a folder label to each row the base class binds. The folder is looked up in the
 * application's data manager by the mail's folder, using the given access holder.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Mails of several folders, as a search or a virtual folder finds them; each row names its folder.
 */
public class MessagesAdapter extends BaseMailMessagesAdapter {

	private final AccessCallBackHolder mAccessCallBackHolder;

	public MessagesAdapter(ChangeNotifier notifier, Context context, AccessCallBackHolder accessCallBackHolder) {
		super(context, notifier);
		mAccessCallBackHolder = accessCallBackHolder;
	}

	@Override
	public void bindMessageItem(MailItemViewHolder holder, int position) {
		super.bindMessageItem(holder, position);
		// Layouts without a folder view are skipped.
		if (holder.folderView != null) {
			MailBoxFolder folder = ((MailApplication) getContext().getApplicationContext()).getDataManager()
					.getFolder(mAccessCallBackHolder, getMessage(position).getFolder());
			// An unknown folder clears the text and hides the view, so a recycled row does not
			// show the previous row's folder.
			holder.folderView.setText(folder == null ? null : folder.getName(getContext()));
			holder.folderView.setVisibility(folder == null ? View.GONE : View.VISIBLE);
		}
	}
}
