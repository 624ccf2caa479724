package su.veltatec.mis.launcher.executor;

public class WinQExecutor implements QExecutor {

    @Override
    public void run() {
    }
}
