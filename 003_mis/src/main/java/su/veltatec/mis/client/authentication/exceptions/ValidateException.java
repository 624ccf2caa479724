/*
 * Unchecked exception whose message the login form shows as error text.
 */
package su.veltatec.mis.client.authentication.exceptions;

/**
 * Класс ошибки авторизации
 */
public class ValidateException extends RuntimeException {
    public ValidateException(String message) {
        super(message);
    }
}
