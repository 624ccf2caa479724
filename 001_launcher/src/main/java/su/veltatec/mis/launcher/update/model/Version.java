/*
 * Update description read from the server: the version number, the package download address and
 * the release notes.
 */
package su.veltatec.mis.launcher.update.model;

public class Version {
    public String version;
    public String url;
    public String releaseNotes;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}
