/*
 * Launcher release URI, read by Jackson from the server's JSON.
 */
package su.veltatec.mis.launcher.runner.service.dto;

public class LauncherReleaseDto {
    private String uri;

    public String getUri() {
        return uri;
    }
}
