/*
 * Reports the running loader target, returning the fixed string "fabric" on every call.
 */
package architectury_inject_Dreamshift_common_08c9919f3ce1489fa5a8d70c59e2dc13_9d2912bee26a5856c3986eba978e96c3f8c4a194d4b261176e8080b015818a0fdreamshift0142devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
