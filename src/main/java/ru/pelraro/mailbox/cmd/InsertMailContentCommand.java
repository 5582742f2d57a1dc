/*
 * Saves a downloaded mail body and its attachments in one blocking database request and reports
 * the outcome as a CommandResult. The constructor fetches every DAO up front. onExecute then hands
 * a custom request to AsyncDbHandler on the database pool. That request marks the matching message
 * as having content, upserts the content row keyed by message id and account, then calls
 * createOrUpdate on the plain, link and cloud attachments in that order. Success maps to
 * FilterResponse and any failure to AuthResult.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "InsertMailContentCommand")
public class InsertMailContentCommand extends MailCommand<InsertMailContentCommand.MailContentParams, CommandResult<?>> {
	private static final Log log = Log.getLog(InsertMailContentCommand.class);
	/**
	 * customRequestBlocking waits until the request finishes, so saveMailContent can read the
	 * returned count directly.
	 */
	private final AsyncDbHandler dbHandler = new AsyncDbHandler();
	private final Dao<MailMessage, Integer> mailsDao;
	private final Dao<MailMessageContent, Integer> mailsContentDao;
	private final Dao<Attach, String> attachDao;
	private final Dao<AttachLink, Integer> attachLinkDao;
	private final Dao<AttachCloud, Integer> cloudAttachDao;

	public InsertMailContentCommand(Context context, MailContentParams mailContentParams) {
		super(mailContentParams);
		mailsDao = MailContentProvider.getMailsDao(context);
		mailsContentDao = MailContentProvider.getMailsContentDao(context);
		attachDao = MailContentProvider.getAttachDao(context);
		attachLinkDao = MailContentProvider.getAttachLinkDao(context);
		cloudAttachDao = MailContentProvider.getCloudAttachmentsDao(context);
	}

	@Override
	protected CommandResult<?> onExecute() {
		return insertMailContent();
	}

	protected CommandResult<?> insertMailContent() {
		// saveMailContent returns true only when the request reported a positive count.
		return saveMailContent() ? new CommandResult.FilterResponse<>() : new CommandResult.AuthResult<>();
	}

	private boolean saveMailContent() {
		boolean hasAffectedRows = false;
		try {
			final AsyncDbHandler.CommonResponse<MailMessage, Integer> response = dbHandler.customRequestBlocking(mailsDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
				@Override
				public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> messageIntegerDao) {
					AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
					try {
						// Both the message row and the content row are looked up by this id and
						// account pair, so the same id under another account is left alone.
						final String mailId = getParams().content.getId();
						final String account = getParams().content.getAccount();
						updateMailHasContent(mailId, account);
						saveMailContentRecord(mailId, account);
						saveAttachments();
						saveAttachLinks();
						saveCloudAttachments();
						response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(1);
					} catch (SQLException e) {
						// An SQLException from any step becomes count 0 rather than an error
						// response. Steps finished before the failing one are not undone by this
						// method.
						response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
					}
					return response;
				}
			});
			hasAffectedRows = response.getCount() > 0;
		} catch (InterruptedException | IllegalStateException e) {
			//can't save
		}
		// Stays false when the wait is interrupted or an IllegalStateException escapes, and false
		// maps to AuthResult.
		return hasAffectedRows;
	}

	private void updateMailHasContent(String id, String account) throws SQLException {
		final QueryBuilder<MailMessage, Integer> query = mailsDao.queryBuilder();
		query.where()
				.eq("_id", id)
				.and()
				.eq("account", account);
		final MailMessage byId = mailsDao.queryForFirst(query.prepare());
		// A missing message row is skipped without error, and the content row is still saved
		// afterwards.
		if (byId != null) {
			byId.setHasContent(true);
			mailsDao.update(byId);
		}
	}

	private void saveMailContentRecord(String id, String account) throws SQLException {
		final QueryBuilder<MailMessageContent, Integer> query = mailsContentDao.queryBuilder();
		query.where()
				.eq("_id", id)
				.and()
				.eq("account", account);
		final MailMessageContent existingContent = mailsContentDao.queryForFirst(query.prepare());
		// Copying the stored row id onto the new content makes update overwrite that row instead
		// of leaving two rows for one message.
		if (existingContent == null) {
			mailsContentDao.create(getParams().content);
		} else {
			getParams().content.setRowId(existingContent.getRowId());
			mailsContentDao.update(getParams().content);
		}
	}

	private void saveAttachments() throws SQLException {
		// createOrUpdate works from each object's id, so attachments already stored are
		// overwritten rather than duplicated.
		for (Attach attach : getParams().content.getAttachList()) {
			attachDao.createOrUpdate(attach);
		}
	}

	private void saveCloudAttachments() throws SQLException {
		for (AttachCloud attachCloud : getParams().content.getAttachmentsCloud()) {
			cloudAttachDao.createOrUpdate(attachCloud);
		}
	}

	private void saveAttachLinks() throws SQLException {
		for (AttachLink attachLink : getParams().content.getAttachLinksList()) {
			attachLinkDao.createOrUpdate(attachLink);
		}
	}

	/**
	 * Wraps the content to save. Equality and hash code come from the content alone, and both
	 * throw NullPointerException when it is null.
	 */
	public static class MailContentParams {
		private final MailMessageContent content;

		public MailContentParams(MailMessageContent content) {
			this.content = content;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MailContentParams that = (MailContentParams) o;

			if (!content.equals(that.content)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			return content.hashCode();
		}
	}
}
