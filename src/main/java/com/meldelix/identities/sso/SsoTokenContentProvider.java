/*
 * Exposes this app's SharedPreferences token store to other processes as a content provider whose
 * authority is the app's package name. The tokens path addresses the whole set and tokens/<number>
 * one account id. Query returns every stored token as a JSON string in a one-column cursor, insert
 * saves a token parsed from the token value, and delete removes one token or all of them.
 * SsoTokenStoreContentProvider is the client side, and its token column and URIs match these.
 */
package com.meldelix.identities.sso;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import java.util.List;

public class SsoTokenContentProvider extends ContentProvider {

    private Uri baseUri;
    private ISsoTokenStore ssoTokenStore;
    private UriMatcher uriMatcher;

    public SsoTokenContentProvider() {
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        Context app_context = getContext().getApplicationContext();
        if (app_context == null) {
            return false;
        }

        String packagename = app_context.getPackageName();

        // The authority must equal the package name, because the aggregator looks providers up by
        // package name and builds this same tokens URI.
        this.baseUri = Uri.parse("content://" + packagename + "/tokens");

        // Match codes are 1 for the collection and 2 for a numeric id; # matches digits only, so
        // tokens/abc gets NO_MATCH and query, insert and delete throw for it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(packagename, "tokens", 1);
        uriMatcher.addURI(packagename, "tokens/#", 2);

        // Uses the same preferences file as the aggregator's local store, so tokens saved through
        // either path are visible to both.
        ssoTokenStore = new SsoTokenStoreSharedPreferences(context);

        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1: {
                final MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
                List<SsoTokenInfo> tokens = ssoTokenStore.get();
                for (SsoTokenInfo ti : tokens) {
                    cursor.addRow(new Object[]{ti.toString()});
                }
                return cursor;
            }
            case 2:
                Long.parseLong(uri.getPathSegments().get(1));
                break;
            default:
                // do nothing
                break;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1: {
                final SsoTokenInfo ti = SsoTokenInfo.Parse(values.getAsString("token"));
                ssoTokenStore.save(ti);
                return baseUri.buildUpon().appendPath(String.valueOf(ti.userAccount.id)).build();
            }
            case 2: {
                final SsoTokenInfo ti = SsoTokenInfo.Parse(values.getAsString("token"));
                ssoTokenStore.save(ti);
                return baseUri.buildUpon().appendPath(String.valueOf(ti.userAccount.id)).build();
            }
            default:
                // do nothing
                break;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1: {
                // Counts before clearing so the caller learns how many tokens were removed.
                int count = ssoTokenStore.get().size();
                ssoTokenStore.deleteAll();
                return count;
            }
            case 2: {
                final long id = Long.parseLong(uri.getPathSegments().get(1));
                // Returns 1 whether or not that id was stored.
                ssoTokenStore.delete(id);
                return 1;
            }
            default:
                // do nothing
                break;
        }
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return "application/json";
    }
}
