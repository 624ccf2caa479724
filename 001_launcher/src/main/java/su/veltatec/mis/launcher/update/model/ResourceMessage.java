package su.veltatec.mis.launcher.update.model;

public class ResourceMessage {
    public String text;
    public long completed;
    public long fullLendth;

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getFullLendth() {
        return fullLendth;
    }

    public void setFullLendth(long fullLendth) {
        this.fullLendth = fullLendth;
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

    public ResourceMessage(String text, long completed, long fullLendth) {
        this.text = text;
        this.completed = completed;
        this.fullLendth = fullLendth;
    }
}
