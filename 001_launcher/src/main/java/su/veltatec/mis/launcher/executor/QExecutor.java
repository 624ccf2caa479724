/*
 * Common contract for an OS-specific step that starts the client.
 */
package su.veltatec.mis.launcher.executor;

public interface QExecutor {
    void run();
}
