package com.meldelix.identities.sso;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SsoTokenStoreContentProvider implements ISsoTokenStore, Closeable {
    private final ContentProviderClient contentProviderClient;

    private final Uri baseUri;

    private boolean closed = false;

    public SsoTokenStoreContentProvider(ContentProviderClient contentProviderClient, String authority) {
        this.contentProviderClient = contentProviderClient;

        this.baseUri = Uri.parse("content://" + authority + "/tokens");

        Log.d("SsoTokenStoreCP", "Provider: " + contentProviderClient + " Uri: " + this.baseUri);
    }

    @Override
    public List<SsoTokenInfo> get() {
        if(closed){
            Log.e("SsoTokenStoreCP", "SsoTokenStoreContentProvider is closed, returning empty list");
             return new ArrayList<SsoTokenInfo>();
        }

        Cursor cursor;
        try {
            // A null projection asks for all columns; SsoTokenContentProvider answers with one
            // token column and one row per stored account.
            cursor = contentProviderClient.query(this.baseUri, null, null, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ArrayList<SsoTokenInfo>();
        }

        List<SsoTokenInfo> tokens = new ArrayList<SsoTokenInfo>();

        Log.d("SsoTokenStoreCP", "cursor count :" + cursor.getCount());
        // moveToFirst is false on an empty cursor, so no rows give an empty list.
        if (cursor.moveToFirst()) {
            do {
                String jsonstr = cursor.getString(cursor.getColumnIndex("token"));
                Log.d("SsoTokenStoreCP", "jsonstr read");

                SsoTokenInfo ti = SsoTokenInfo.Parse(jsonstr);
                tokens.add(ti);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return tokens;
    }

    @Override
    public void save(SsoTokenInfo sso_token_info) {
        if(closed){
            Log.e("SsoTokenStoreCP", "SsoTokenStoreContentProvider is closed, not saving");
            return;
        }
        ContentValues values = new ContentValues();
        // _ID is sent alongside the JSON, but SsoTokenContentProvider reads only the token value
        // and takes the id from the token itself.
        values.put(BaseColumns._ID, sso_token_info.userAccount.id);
        values.put("token", sso_token_info.toString());
        try {
            contentProviderClient.insert(this.baseUri, values);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delete(long id) {
        if(closed){
            Log.e("SsoTokenStoreCP", "SsoTokenStoreContentProvider is closed, not deleting");
            return;
        }

        try {
            // Appending the id gives tokens/<id>, which the provider matches as a single-account
            // delete; deleteAll below uses the bare collection URI.
            contentProviderClient.delete(this.baseUri.buildUpon().appendPath(String.valueOf(id)).build(), null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        if(closed){
            Log.e("SsoTokenStoreCP", "SsoTokenStoreContentProvider is closed, not deleting all");
            return;
        }

        try {
            contentProviderClient.delete(this.baseUri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        if(closed){
            Log.e("SsoTokenStoreCP", "SsoTokenStoreContentProvider is closed, not closing");
            return;
        }
        // The flag is set before the client is released, so later calls take the closed path
        // instead of using a released client.
        closed = true;

        contentProviderClient.close();
    }
}
