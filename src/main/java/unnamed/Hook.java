/*
 * Declares one static call method with no parameters and an empty body.
 */
package unnamed;

public class Hook {

    public static void call() {
    }
}
