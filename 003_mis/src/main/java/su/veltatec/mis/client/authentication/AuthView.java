/*
 * Operations the login controller needs from its form: reading the credentials, showing or
 * clearing errors, toggling the waiting state and closing with the login result.
 */
package su.veltatec.mis.client.authentication;

import su.veltatec.mis.client.main.model.User;

interface AuthView {
    public String getUsername();
    public String getPassword();
    public void startAsync();
    public void stopAsync();
    public void setErrorMessage(String message);
    public void cleanError();
    void close(User user);
    void exit();
    void showWaiting();
    void hideWaiting();
}
