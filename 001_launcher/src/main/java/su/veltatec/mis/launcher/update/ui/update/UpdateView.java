/*
 * Callbacks the update controller uses to show progress, errors and the result in its window.
 */
package su.veltatec.mis.launcher.update.ui.update;

public interface UpdateView {
    void setErrorMessage(String message);
    void cleanError();
    void close(boolean success);

    void showWaiting();
    void hideWaiting();

    void setProgress(String next, double v);

    void disableButtons();
}
