/*
 * Callbacks the version-check controller uses to drive its window.
 */
package su.veltatec.mis.launcher.update.ui.check;

import su.veltatec.mis.launcher.update.model.Version;

public interface CheckView {
    void showWaiting();

    void hideWaiting();

    void setErrorMessage(String message);

    void close(Version version);
}
