package su.veltatec.mis.client.authentication.model;

import su.veltatec.mis.client.authentication.exceptions.ValidateException;

/**
 * Login request body; empty fields are refused with the text the login window shows.
 */
public class AuthUserInfo {
    /**
     * Gson sends the field names as the JSON keys, so renaming them changes the request.
     */
    private String username;
    private String password;

    public AuthUserInfo(String username, String password) {
        if (username == null || username.isBlank()) throw new ValidateException("Введите имя пользователя");
        // The name is refused when blank, but the password only when empty, so a password of
        // spaces passes.
        if (password == null || password.isEmpty()) throw new ValidateException("Введите пароль");
        this.username = username;
        this.password = password;
    }
}
