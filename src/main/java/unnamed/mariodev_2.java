/*
 * Declares one static method with no parameters and an empty body.
 */
package unnamed;

public class mariodev_2 {

    public static void a() {
    }
}
