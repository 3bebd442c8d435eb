/*
 * Requests a manual sync of every account on the device, but only when no sync is already running.
 * perform moves the work to a background AsyncTask, which checks hasActiveSyncs, reads all
 * accounts and passes them to requestSyncForAccounts. That method groups sync adapters by account
 * type, keeping user-visible authorities per type and hidden ones in a single list, then requests
 * syncs for each account.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.SyncInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralvavik.edgesenseplus.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncAllAccountsAction implements EdgeAction {
    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(final Context context, String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        // The AsyncTask keeps the account and sync lookups off the calling thread; the task
        // captures the final context.
        new AsyncTask<Object, Object, Void>() {

            @Override
            protected Void doInBackground(Object... args) {
                // If any sync is already running, nothing is requested.
                if (!hasActiveSyncs()) {
                    AccountManager accountManager = AccountManager.get(context);
                    Account[] accounts = accountManager.getAccounts();
                    if (accounts.length > 0) {
                        requestSyncForAccounts(accounts);
                    }
                }
                return null;
            }

        }.execute();
    }

    private void requestSyncForAccounts(Account[] accounts) {
        List<String> nonVisibleAuthorities = new ArrayList<>();
        SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
        // Keyed by account type; each value lists the user-visible authorities of that type.
        HashMap<String, List<String>> visibleAuthorities = new HashMap<>();

        // A null or empty adapter list leaves both collections empty, so no visible authority is synced.
        if (syncAdapters != null && syncAdapters.length > 0) {
            for (SyncAdapterType adapterType : syncAdapters) {

                if (adapterType.isUserVisible()) {
                    List<String> auths = visibleAuthorities.get(adapterType.accountType);
                    if (auths == null) {
                        auths = new ArrayList<>();
                        visibleAuthorities.put(adapterType.accountType, auths);
                    }
                    auths.add(adapterType.authority);
                } else {
                    // Hidden authorities are kept without their account type, so below they are
                    // requested for every account.
                    nonVisibleAuthorities.add(adapterType.authority);
                }
            }
        }

        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (account == null) {
                    continue;
                }
                List<String> auths = visibleAuthorities.get(account.type);
                if (auths != null) {
                    for (String auth : auths) {
                        // A visible authority is skipped unless it is syncable (a value above 0)
                        // and set to sync automatically for this account.
                        if (ContentResolver.getIsSyncable(account, auth) <= 0
                                || !ContentResolver.getSyncAutomatically(account, auth)) {
                            continue;
                        }
                        Bundle extras = new Bundle();
                        // The manual flag marks the request as started by the user.
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(account, auth, extras);
                    }
                }
                // Hidden authorities skip those checks and are requested for each non-null
                // account.
                for (String auth : nonVisibleAuthorities) {
                    Bundle extras = new Bundle();
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(account, auth, extras);
                }
            }
        }
    }

    private boolean hasActiveSyncs() {
        List<SyncInfo> currentSyncs = ContentResolver.getCurrentSyncs();
        return currentSyncs != null && !currentSyncs.isEmpty();
    }
}
