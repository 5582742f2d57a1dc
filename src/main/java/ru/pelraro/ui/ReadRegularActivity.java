/*
 * Pages through the mails of a folder, using a HeadersAccessorFragment that is found by its tag or
 * added on demand as the adapter's header source. Each setHeaderInfo rebuilds the adapter through
 * the base class, then refreshes that accessor. After a completed dialog request the screen moves
 * to the next header, or closes when none follows.
 */
package ru.pelraro.ui;

import android.support.v4.app.FragmentTransaction;

import ru.pelraro.ctrl.dialogs.RequestsCodes;
import ru.pelraro.fragments.adapter.EndlessMailsPagerAdapter;
import ru.pelraro.fragments.adapter.EndlessPagerAdapter;
import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;

public class ReadRegularActivity extends ReadActivity {

    @Override
    protected EndlessPagerAdapter createAdapter(HeaderInfo headerFromIntent) {
        return createRegularAdapter(headerFromIntent);
    }

    @Override
    public void setHeaderInfo(HeaderInfo headerInfo) {
        super.setHeaderInfo(headerInfo);
        // Runs after super, so the accessor refreshed is the one the new adapter was built with.
        getHeadersAccessor(headerInfo.getFolderId2()).refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setupTitle() {
        getSupportActionBar().setTitle("");
    }


    protected EndlessMailsPagerAdapter createRegularAdapter(HeaderInfo<?> headerInfo) {
        return new EndlessMailsPagerAdapter(this, headerInfo, getHeadersAccessor(headerInfo.getFolderId2()));
    }

    @Override
    protected boolean canReturnToSlideStack() {
        return true;
    }

    /**
     * executePendingTransactions attaches the fragment at once, so it can serve headers before
     * this method returns.
     */
    private HeadersAccessorFragment showHeadersAccessor(long mailBoxId) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        HeadersAccessorFragment headersAccessor = HeadersAccessorFragment.newInstance(mailBoxId);
        fragmentTransaction.add(headersAccessor, "headers_accessor_fragment");
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        return headersAccessor;
    }

    private HeadersAccessorFragment getHeadersAccessor(long mailBoxId) {
        HeadersAccessorFragment headersAccessor = (HeadersAccessorFragment) getSupportFragmentManager().findFragmentByTag("headers_accessor_fragment");
        // Only one accessor exists per activity: mailBoxId is used only on creation, and an
        // existing fragment is returned for any id.
        return headersAccessor == null ? showHeadersAccessor(mailBoxId) : headersAccessor;
    }

    @Override
    protected void onRequestCompleted(final RequestsCodes code) {
        super.onRequestCompleted(code);
        // After any completed request the next mail opens; on the last one the screen closes.
        if (hasNextItem()) {
            moveToNext();
        } else {
            finish();
        }
    }

    private boolean hasNextItem() {
        // True only when the current header is found and at least one header follows it; -1 gives
        // false.
        final int p = ((EndlessMailsPagerAdapter)getAdapter()).findCurrentPosition();
           if (p >= 0 && p < ((EndlessMailsPagerAdapter)getAdapter()).getHeaderCount()-1)
            return true;
        return false;
    }

    protected void moveToNext() {
        final int p = ((EndlessMailsPagerAdapter)getAdapter()).findCurrentPosition();
        ((EndlessMailsPagerAdapter)getAdapter()).setHeaderInfo(((EndlessMailsPagerAdapter)getAdapter()).getHeaderAt(p+1));
        markCurrentAsRead();
        clearCurrentNotifications();
    }

}
