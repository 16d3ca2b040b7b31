package demo.app;

/**
 * Application code whose coverage is recorded per user.
 */
public class Target {

    static int count;

    public static void a() {
        count += 1;
    }

    public static void b() {
        count += 2;
    }

    public static void c() {
        count += 3;
    }

    public static void d() {
        count += 4;
    }
}
