/*
 * Tests the SSO token stores: the shared-preferences store keyed by account id, the content
 * provider that exposes it under the app's authority, and the cross-package aggregator that reads
 * and writes through a sibling package's provider. The sibling tests build a small device by
 * installing fake packages with their own data directories, giving this app a signing key, and
 * registering providers under authorities. byAccount reduces results to account id and token, so
 * stores can be compared regardless of order.
 */
package com.meldelix.identities.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SsoTokensTest {

    /**
     * The signing key this app and its sibling share in the cross-package tests; the notes app
     * gets a different one.
     */
    private static final Signature OUR_KEY = new Signature("0a0b0c0d");

    @Rule
    public TemporaryFolder dataDirs = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static SsoTokenInfo token(long accountId, String token) {
        // Builds the token JSON that Parse reads: user_account with id and name, and sso_token
        // with token, issued_at and auth_context.
        return SsoTokenInfo.Parse("{\"user_account\":{\"id\":\"" + accountId + "\",\"name\":\"Player " + accountId + "\"},"
                + "\"sso_token\":{\"token\":\"" + token + "\",\"issued_at\":\"1700000000000\",\"auth_context\":[\"password\"]}}");
    }

    /** account id -> token, for comparing what a store gives back. */
    private static Map<Long, String> byAccount(List<SsoTokenInfo> tokens) {
        Map<Long, String> map = new TreeMap<>();
        for (SsoTokenInfo ti : tokens) {
            // A TreeMap keyed by account id makes the comparison independent of store order; a
            // repeated id keeps the last token.
            map.put(ti.userAccount.id, ti.getSsoToken().getToken());
        }
        return map;
    }

    @Test
    public void theLocalStoreKeepsTokensPerAccount() {
        SsoTokenStoreSharedPreferences store = new SsoTokenStoreSharedPreferences(app);
        store.save(token(11, "t-eleven"));
        store.save(token(12, "t-twelve"));
        // Saves under different account ids keep both entries.
        assertEquals(Map.of(11L, "t-eleven", 12L, "t-twelve"), byAccount(store.get()));

        store.delete(11);
        assertEquals(Map.of(12L, "t-twelve"), byAccount(store.get()));
        store.deleteAll();
        assertTrue(store.get().isEmpty());
    }

    @Test
    public void aMalformedStoredTokenComesBackAsNull() {
        // Writes straight into the store's preferences file, under account key 13, a value whose
        // user_account has no id.
        app.getSharedPreferences("meldelix_sso_tokens_v2", Context.MODE_PRIVATE).edit()
                .putString("13", "{\"user_account\":{\"name\":\"no id\"}}").apply();

        List<SsoTokenInfo> tokens = new SsoTokenStoreSharedPreferences(app).get();
        assertEquals(1, tokens.size());
        // The bad entry is still counted, but it parses to null rather than being skipped or
        // throwing.
        assertNull(tokens.get(0));
    }

    @Test
    public void theProviderServesThisAppsTokens() {
        // The provider is registered with this app's package name as its authority.
        Robolectric.setupContentProvider(SsoTokenContentProvider.class, "com.meldelix.pottermatch");
        ContentResolver resolver = app.getContentResolver();
        Uri tokens = Uri.parse("content://com.meldelix.pottermatch/tokens");

        ContentValues values = new ContentValues();
        values.put("token", token(21, "t-21").toString());
        // Insert on the collection uri returns a uri ending in the token's account id, 21.
        assertEquals(Uri.parse("content://com.meldelix.pottermatch/tokens/21"), resolver.insert(tokens, values));
        values.put("token", token(22, "t-22").toString());
        // Insert also accepts the per-account uri.
        resolver.insert(Uri.withAppendedPath(tokens, "22"), values);

        List<SsoTokenInfo> served = new ArrayList<>();
        try (Cursor cursor = resolver.query(tokens, null, null, null, null)) {
            while (cursor.moveToNext()) {
                served.add(SsoTokenInfo.Parse(cursor.getString(cursor.getColumnIndex("token"))));
            }
        }
        assertEquals(Map.of(21L, "t-21", 22L, "t-22"), byAccount(served));
        // Queries accept only the collection uri; a per-account uri is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.withAppendedPath(tokens, "21"), null, null, null, null));

        // Deleting by id reports one row and acts on the same preferences that
        // SsoTokenStoreSharedPreferences reads.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(tokens, "21"), null, null));
        assertEquals(Map.of(22L, "t-22"), byAccount(new SsoTokenStoreSharedPreferences(app).get()));
        // After the first delete only account 22 remains, so clearing the collection reports 1.
        assertEquals(1, resolver.delete(tokens, null, null));
        assertTrue(new SsoTokenStoreSharedPreferences(app).get().isEmpty());
    }

    /** Installs a package signed with key (declaring a provider under authority, if one is given); returns its application context. */
    private Context install(String packageName, Signature key, String authority) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.signatures = new Signature[]{key};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        // A separate data directory per package lets a context for it keep its own shared
        // preferences.
        pi.applicationInfo.dataDir = dataDirs.newFolder(packageName).getPath();
        if (authority != null) {
            pi.providers = new ProviderInfo[]{providerInfo(packageName, authority)};
        }
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Wraps the package context so getApplicationContext returns the wrapper itself, and code
        // that asks for the application context stays on this package's data.
        return new ContextWrapper(app.createPackageContext(packageName, 0)) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    private static ProviderInfo providerInfo(String packageName, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = packageName;
        info.authority = authority;
        return info;
    }

    /** Starts provider in owner's process and lets the system hand it out for authority. */
    private static void serve(ContentProvider provider, Context owner, String authority) {
        // attachInfo binds the provider to the owner's context and authority and runs its
        // onCreate.
        provider.attachInfo(owner, providerInfo(owner.getPackageName(), authority));
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Test
    public void theAggregatorMergesASiblingPackagesTokens() throws Exception {
        // the device: this app and a sibling package signed with the same key, whose provider serves its tokens
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OUR_KEY};
        Context siblingApp = install("com.meldelix.patronus", OUR_KEY, "com.meldelix.patronus");
        List<Cursor> served = new ArrayList<>();
        serve(new SsoTokenContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
                // Records every cursor the sibling's provider hands out, to check later that each
                // was closed.
                served.add(cursor);
                return cursor;
            }
        }, siblingApp, "com.meldelix.patronus");

        SsoTokenStoreSharedPreferences siblingStore = new SsoTokenStoreSharedPreferences(siblingApp);
        siblingStore.save(token(31, "t-31-sibling"));
        siblingStore.save(token(32, "t-32-sibling"));
        // Account 32 exists in both stores with different tokens.
        new SsoTokenStoreSharedPreferences(app).save(token(32, "t-32-here"));

        SsoTokenStoreCrossPackageAggregator aggregator = new SsoTokenStoreCrossPackageAggregator(app);
        // Merged read: 31 comes from the sibling, and for 32 this app's token wins over the
        // sibling's.
        assertEquals(Map.of(31L, "t-31-sibling", 32L, "t-32-here"), byAccount(aggregator.get()));

        // a save reaches the sibling too; deleteAll empties both
        aggregator.save(token(33, "t-33"));
        // The sibling still holds its own t-32-sibling, so the save added 33 without copying this
        // app's 32 over.
        assertEquals(Map.of(31L, "t-31-sibling", 32L, "t-32-sibling", 33L, "t-33"), byAccount(siblingStore.get()));
        aggregator.deleteAll();
        assertTrue(siblingStore.get().isEmpty());
        assertTrue(aggregator.get().isEmpty());
        aggregator.close();

        // each read of the sibling's tokens closed its cursor
        assertEquals(2, served.size());
        for (Cursor cursor : served) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void tokensStayOffAProviderThatTheSiblingDoesNotOwn() throws Exception {
        // the sibling package has no provider; another app declares a provider under the sibling's name
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OUR_KEY};
        install("com.meldelix.patronus", OUR_KEY, null);
        // com.example.notes declares the sibling's name as its authority, but it is signed with
        // another key and is not the sibling package.
        Context notesApp = install("com.example.notes", new Signature("0e0f"), "com.meldelix.patronus");
        List<ContentValues> received = new ArrayList<>();
        serve(new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return new MatrixCursor(new String[]{"token"});
            }
            @Override public String getType(Uri uri) { return null; }
            // Records anything inserted, so the test can see whether a token was sent here.
            @Override public Uri insert(Uri uri, ContentValues values) { received.add(values); return uri; }
            @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        }, notesApp, "com.meldelix.patronus");

        SsoTokenStoreCrossPackageAggregator aggregator = new SsoTokenStoreCrossPackageAggregator(app);
        aggregator.save(token(41, "t-41"));
        // The foreign provider returns an empty cursor, so 41 can only come from this app's own
        // store.
        assertEquals(Map.of(41L, "t-41"), byAccount(aggregator.get()));
        assertTrue(received.isEmpty());
        aggregator.close();
    }
}
