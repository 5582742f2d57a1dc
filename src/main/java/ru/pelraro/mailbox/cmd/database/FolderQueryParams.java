/*
 * Holds an id and an account as database command params. equals and hashCode let equal params be
 * matched, and either field may be null.
 */
package ru.pelraro.mailbox.cmd.database;

/**
 * One stored row named by its id and account. Equal when both are.
 */
public class FolderQueryParams<T> {

    private final T mId;
    private final String mAccount;

    public FolderQueryParams(T id, String account) {
        mId = id;
        mAccount = account;
    }

    public T getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass such as RemoveMailCommand.Params never equals a
        // plain FolderQueryParams with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        FolderQueryParams<?> that = (FolderQueryParams<?>) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        return 31 * (mId != null ? mId.hashCode() : 0) + (mAccount != null ? mAccount.hashCode() : 0);
    }
}
