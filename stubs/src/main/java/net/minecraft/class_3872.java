// Stand-in for Minecraft's BookViewScreen (intermediary class_3872): holds the book it shows; draws nothing.
package net.minecraft;

public class class_3872 extends class_437 {
    private final class_3931 bookAccess;

    public class_3872(class_3931 bookAccess) {
        super(class_333.field_18967);
        this.bookAccess = bookAccess;
    }

    /** Host-side: the book being shown, so the host can print its pages. */
    public class_3931 bookAccess() {
        return bookAccess;
    }

    /** BookViewScreen.BookAccess */
    public interface class_3931 {
        /** getPageCount */
        int method_17560();

        /** getPage */
        class_5348 method_17561(int index);
    }
}
