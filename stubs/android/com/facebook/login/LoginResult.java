// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: the result of a login that the stand-in grants.
package com.facebook.login;

public class LoginResult {

	LoginResult() {
	}
}
