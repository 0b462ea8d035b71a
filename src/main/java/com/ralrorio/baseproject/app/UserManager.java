/*
 * Signs a user up, in or out through the sign-in service, keeping the signed-in email in the
 * property "user" so that every listener of that key hears each change.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import com.applibres.esboco.de.pregacao.CustomApplication;
import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONObject;

import standin.SignInService;

/** Sign-up, login and logout; while signed in, the property "user" holds the email. */
public class UserManager {

    public static void signup(JSONObject function, Context context) {
        // Email and password may be literal text or "$name" references to stored properties; only
        // a successful signup or login stores the email.
        String email = (String) PropertyManager.get(function.opt("email"), context);
        if (SignInService.signup(email, (String) PropertyManager.get(function.opt("password"), context))) {
            PropertyManager.set("user", email, null, context);
        }
    }

    public static void login(JSONObject function, Context context) {
        String email = (String) PropertyManager.get(function.opt("email"), context);
        if (SignInService.login(email, (String) PropertyManager.get(function.opt("password"), context))) {
            PropertyManager.set("user", email, null, context);
        }
    }

    public static void logout(JSONObject function) {
        SignInService.logout();
        // Setting "user" to null removes it from the stored properties and calls its listeners
        // with null.
        PropertyManager.delete("user", null);
    }
}
