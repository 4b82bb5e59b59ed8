// Stand-in for Minecraft's ConfirmScreen (intermediary class_410): a question with two answers passed to the callback.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer callback;
    private final class_2561 message;
    private final class_2561 yesButton;
    private final class_2561 noButton;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesButton, class_2561 noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    /** Host-side: presses the yes (true) or no (false) button. */
    public void choose(boolean yes) {
        callback.accept(yes);
    }

    @Override
    public String toString() {
        return field_22785.getString() + ": " + message.getString() + " [" + yesButton.getString() + " / " + noButton.getString() + "]";
    }
}
