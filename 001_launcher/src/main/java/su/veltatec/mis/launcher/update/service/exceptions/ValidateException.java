/*
 * Unchecked exception that carries only a validation message.
 */
package su.veltatec.mis.launcher.update.service.exceptions;

public class ValidateException extends RuntimeException {
    public ValidateException(String message) {
        super(message);
    }
}
