/*
 * Bean holding a single server URL behind a getter and a setter.
 */
package su.veltatec.mis.launcher.runner.models;

public class Config {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
