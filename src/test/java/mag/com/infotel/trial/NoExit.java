package mag.com.infotel.trial;

import java.security.Permission;

/**
 * Keeps the test JVM alive where the app ends its process (TrialTimer's System.exit): the exit
 * is refused with a SecurityException in the thread that asked for it.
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
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
