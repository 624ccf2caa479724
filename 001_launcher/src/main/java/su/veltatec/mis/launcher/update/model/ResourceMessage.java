/*
 * Progress event emitted during package download and install: status text plus bytes completed and
 * total size. The text-only constructor leaves both counts at zero.
 */
package su.veltatec.mis.launcher.update.model;

public class ResourceMessage {
    public String text;
    public long completed;
    public long fullLength;

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getFullLength() {
        return fullLength;
    }

    public void setFullLength(long fullLength) {
        this.fullLength = fullLength;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ResourceMessage(String text) {
        this.text = text;
    }

    public ResourceMessage(String text, long completed, long fullLength) {
        this.text = text;
        this.completed = completed;
        this.fullLength = fullLength;
    }
}
