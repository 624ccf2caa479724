/*
 * Progress callback: bytes written so far, and total or -1.
 */
package su.veltatec.mis.launcher.update.resource;

public interface DownloadNotifyer {
    void notify(long completed, long fullSize);
}
