package mag.com.infotel.trial;

import java.security.Permission;

/**
 * Keeps the test JVM alive where the app ends its process (TrialTimer's System.exit): that exit
 * is refused with a SecurityException in the thread that asked for it. Other exits, such as the
 * test runner's own at the end, go through.
 */
public class NoExit {

    public static void install() {
        if (System.getSecurityManager() instanceof Guard) {
            return;
        }
        System.setSecurityManager(new Guard());
    }

    private static class Guard extends SecurityManager {
        @Override
        public void checkExit(int status) {
            for (StackTraceElement element : new Throwable().getStackTrace()) {
                if (element.getClassName().startsWith(TrialTimer.class.getName())) {
                    throw new SecurityException("exit " + status);
                }
            }
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
