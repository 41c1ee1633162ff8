// Stand-in for Play services' BeginSignInRequest (each builder is the object itself).
package com.google.android.gms.auth.api.identity;

/**
 * Play services uses separate Builder classes, but here each builder is the object itself, and
 * password options, supported flags and account filtering are ignored; only the server client id
 * and auto-select are kept.
 */
public class BeginSignInRequest
{
    GoogleIdTokenRequestOptions googleIdTokenRequestOptions;
    boolean autoSelectEnabled;

    public static BeginSignInRequest builder()
    {
        return new BeginSignInRequest();
    }

    public BeginSignInRequest setPasswordRequestOptions(PasswordRequestOptions options)
    {
        return this;
    }

    public BeginSignInRequest setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options)
    {
        googleIdTokenRequestOptions = options;
        return this;
    }

    public BeginSignInRequest setAutoSelectEnabled(boolean enabled)
    {
        autoSelectEnabled = enabled;
        return this;
    }

    public BeginSignInRequest build()
    {
        return this;
    }

    public static class PasswordRequestOptions
    {
        public static PasswordRequestOptions builder()
        {
            return new PasswordRequestOptions();
        }

        public PasswordRequestOptions setSupported(boolean supported)
        {
            return this;
        }

        public PasswordRequestOptions build()
        {
            return this;
        }
    }

    public static class GoogleIdTokenRequestOptions
    {
        String serverClientId;

        public static GoogleIdTokenRequestOptions builder()
        {
            return new GoogleIdTokenRequestOptions();
        }

        public GoogleIdTokenRequestOptions setSupported(boolean supported)
        {
            return this;
        }

        public GoogleIdTokenRequestOptions setServerClientId(String serverClientId)
        {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleIdTokenRequestOptions setFilterByAuthorizedAccounts(boolean filter)
        {
            return this;
        }

        public GoogleIdTokenRequestOptions build()
        {
            return this;
        }
    }
}
