/*
 * Stores tokens in a private SharedPreferences file, one entry per account, keyed by the decimal
 * account id with the token's JSON string as the value, so saving a token for an existing account
 * replaces it. The closed flag only gates calls; there is nothing to release, and once it is set
 * every operation logs and does nothing.
 */
package com.meldelix.identities.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SsoTokenStoreSharedPreferences implements ISsoTokenStore, Closeable {
    private final SharedPreferences sharedPreferences;
    private boolean closed = false;

    public SsoTokenStoreSharedPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences("meldelix_sso_tokens_v2", Context.MODE_PRIVATE);
    }

    @Override
    public List<SsoTokenInfo> get(){
        if(closed){
            Log.e("SsoTokenStoreSP", "SsoTokenStoreSharedPreferences is closed, returning empty list");
            return new ArrayList<SsoTokenInfo>();
        }
        List<SsoTokenInfo> tokens = new ArrayList<SsoTokenInfo>();
        // Every entry is read as a string and parsed back with SsoTokenInfo.Parse; the list
        // follows the map's order, not the save order.
        Map<String, String> strMap = (Map<String, String>)sharedPreferences.getAll();
        for(Map.Entry<String, String> entry : strMap.entrySet()){
            tokens.add(SsoTokenInfo.Parse(entry.getValue()));
        }
        return tokens;
    }

    @Override
    public void save(SsoTokenInfo sso_token) {
        if(closed){
            Log.e("SsoTokenStoreSP", "SsoTokenStoreSharedPreferences is closed, not saving");
            return;
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after this sees the new token.
        sharedPreferences.edit().putString(String.valueOf(sso_token.userAccount.id), sso_token.toString()).apply();
    }

    @Override
    public void delete(long id) {
        if(closed){
            Log.e("SsoTokenStoreSP", "SsoTokenStoreSharedPreferences is closed, not deleting");
            return;
        }
        sharedPreferences.edit().remove(String.valueOf(id)).apply();
    }

    @Override
    public void deleteAll() {
        if(closed){
            Log.e("SsoTokenStoreSP", "SsoTokenStoreSharedPreferences is closed, not deleting all");
            return;
        }
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public void close() throws IOException{
        if(closed){
            Log.e("SsoTokenStoreSP", "SsoTokenStoreContentProvider is closed, not closing");
            return;
        }
        closed = true;
    }
}
