// Stand-in for Play services' GoogleSignInOptions.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    /**
     * Here profile is off, while Play services' DEFAULT_SIGN_IN already requests the user's id and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    final boolean email;
    final boolean profile;

    private GoogleSignInOptions(boolean email, boolean profile)
    {
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder
    {
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions options)
        {
            email = options.email;
            profile = options.profile;
        }

        public Builder requestEmail()
        {
            email = true;
            return this;
        }

        public Builder requestProfile()
        {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(email, profile);
        }
    }
}
