/*
 * Stand-in for the sign-in service, which can't be had here: accounts are kept in memory for the
 * life of the process.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class SignInService {
    private static final Map<String, String> accounts = new HashMap<>();

    /** Refuses an empty email or password, and an email that is taken. */
    public static synchronized boolean signup(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty() || accounts.containsKey(email)) {
            return false;
        }
        accounts.put(email, password);
        return true;
    }

    public static synchronized boolean login(String email, String password) {
        return password != null && password.equals(accounts.get(email));
    }

    /** The stand-in keeps no session, so there is nothing to end. */
    public static void logout() {
    }
}
