/*
 * Presents one token store that merges this app's SharedPreferences store with the token providers
 * of every installed app sharing a signing key. The constructor discovers those apps once, so apps
 * installed later are not seen by this instance. Reads merge all stores by account id and prefer
 * the local copy. Writes, deletes and close go to the local store first and then to each remote in
 * discovery order. After close, every call is a logged no-op.
 */
package com.meldelix.identities.sso;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SsoTokenStoreCrossPackageAggregator implements ISsoTokenStore, Closeable {
    private static final String TAG = "SsoTokenStoreCPA";
    private final ISsoTokenStore local;

    private final ArrayList<ISsoTokenStore> remotes;

    private boolean closed = false;

    public SsoTokenStoreCrossPackageAggregator(Context context){
        // The local store and the remotes list are fixed here; remotes holds only providers that
        // resolved and could be acquired.
        local = new SsoTokenStoreSharedPreferences(context);

        remotes = new ArrayList<ISsoTokenStore>();

        ContentResolver cr = context.getContentResolver();
        for(String package_name : Utility.GetPackagesSignedWithSameKey(context)){
            try {
                // Only the same-signed package's own provider may hold our tokens, not another app's under that authority.
                ProviderInfo owner = context.getPackageManager().resolveContentProvider(package_name, 0);
                // A null client, from an unresolved or foreign provider or a failed acquire, is
                // logged and that package is skipped.
                ContentProviderClient cpc = owner == null || !package_name.equals(owner.packageName) ? null
                        : cr.acquireContentProviderClient(Uri.parse("content://" + package_name + "/tokens"));
                if (cpc != null) {
                    Log.d(TAG, "successful remote: " + package_name);
                    remotes.add(new SsoTokenStoreContentProvider(cpc, package_name));
                } else {
                    Log.d(TAG, "failed remote: " + package_name);
                }
            }catch(Exception e){
                // Exceptions are caught per package, so one broken app does not stop discovery of
                // the others.
                Log.e(TAG, "exception remote: " + package_name + "\n" + e.toString());
            }
        }
        Log.d(TAG, "remotes count: " + remotes.size());
    }

    @Override
    public List<SsoTokenInfo> get()
    {
        if(closed){
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, returning empty list");
            return new ArrayList<SsoTokenInfo>();
        }

        // Example: local holds accounts 5, remote A holds 5 and 7, and remote B holds 7 and 9; the
        // result has local 5, A's 7 and B's 9, since each id keeps the first store that supplied
        // it. The list order follows the HashMap, not the store order.
        final Map<Long,SsoTokenInfo> tokenMap = new HashMap<Long,SsoTokenInfo>();

        for(SsoTokenInfo token : this.local.get()){
            tokenMap.put(token.userAccount.id, token);
        }

        // Local tokens take precedence over remote ones for the same account.
        for(ISsoTokenStore remote : this.remotes){
            for(SsoTokenInfo token : remote.get()){
                Log.d("SsoAggrigator", "remote sso token id : " + token.userAccount.id);
                if(!tokenMap.containsKey(token.userAccount.id)) {
                    tokenMap.put(token.userAccount.id, token);
                }
            }
        }

        return new ArrayList<SsoTokenInfo>(tokenMap.values());
    }

    @Override
    public void save(SsoTokenInfo sso_token_info) {
        if(closed){
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not saving");
            return;
        }

        // Saving writes to every store, so each same-signed app's provider also ends up holding
        // the token.
        this.local.save(sso_token_info);

        for(ISsoTokenStore remote : this.remotes){
            remote.save(sso_token_info);
        }
    }

    @Override
    public void delete(long id)
    {
        if(closed){
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not deleting");
            return;
        }

        this.local.delete(id);

        for(ISsoTokenStore remote : this.remotes){
            remote.delete(id);
        }
    }

    @Override
    public void deleteAll()
    {
        if(closed){
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not deleting all");
            return;
        }

        this.local.deleteAll();

        for(ISsoTokenStore remote : this.remotes){
            remote.deleteAll();
        }
    }

    @Override
    public void close() throws IOException {
        if(closed){
            Log.e(TAG, "SsoTokenCrossPackageAggrigator is closed, not closing");
            return;
        }

        closed = true;

        this.local.close();

        for(ISsoTokenStore remote : this.remotes){
            remote.close();
        }
    }
}
