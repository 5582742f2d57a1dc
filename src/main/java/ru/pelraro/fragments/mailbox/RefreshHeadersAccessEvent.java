/*
 * Access event that asks the data manager to refresh mail headers of the event's folder, passing
 * itself as callback and the initiator given at construction. Being abstract, only subclasses are
 * instantiated.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;

abstract class RefreshHeadersAccessEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {

	private final RequestInitiator mInitiator;

	protected RefreshHeadersAccessEvent(T fragment, long id, RequestInitiator initiator) {
		super(fragment, id);
		mInitiator = initiator;
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		getDataManager().refreshMailHeaders(accessCallBackHolder, getFolderId(), this, mInitiator);
	}
}
