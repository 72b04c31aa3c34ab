// Stand-in for a signed-in Google account; nothing reads its details.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
