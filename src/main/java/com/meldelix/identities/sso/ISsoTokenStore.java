package com.meldelix.identities.sso;

import com.meldelix.authentication.sso.models.SsoTokenInfo;

import java.io.Closeable;
import java.util.List;

// A place SSO tokens are kept, one per account id.
public interface ISsoTokenStore extends Closeable {

    List<SsoTokenInfo> get();

    void save(SsoTokenInfo ssoTokenInfo);

    void delete(long id);

    void deleteAll();
}
