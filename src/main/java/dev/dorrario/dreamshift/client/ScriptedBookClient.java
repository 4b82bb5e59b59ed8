/*
 * Opens a book screen whose title and pages come from a server packet, and can report back when
 * that screen closes. The packet carries a UUID token, a title, a flag asking for a close
 * acknowledgement, and the pages. The screen sends the token back at most once on
 * SCRIPTED_BOOK_CLOSED, and only if the server can receive that channel.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3872;
import net.minecraft.class_5348;

public final class ScriptedBookClient {
    private static boolean registered;

    private ScriptedBookClient() {
    }

    public static void registerPacketHandlers() {
        if (registered) {
            return;
        }

        registered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_BOOK_OPEN, (buf, context) -> {
            var token = buf.method_10790();
            var title = buf.method_10808();
            var acknowledgeClose = buf.readBoolean();
            // The page count is clamped to 1..100 and exactly that many components are read, so a
            // count of 0 still reads one page and 250 reads 100.
            int count = Math.min(100, Math.max(1, buf.method_10816()));
            var pages = new ArrayList<class_2561>(count);
            for (int index = 0; index < count; index++) {
                pages.add(buf.method_10808());
            }
            // The packet is fully read before queuing, and the screen is created and opened in the
            // queued task.
            context.queue(() -> class_310.method_1551().method_1507(
                new ScriptedBookScreen(token, title, pages, acknowledgeClose)
            ));
        });
    }

    private static final class ScriptedBookScreen extends class_3872 {
        private final UUID token;
        private final class_2561 scriptedTitle;
        private final boolean acknowledgeClose;
        private boolean acknowledged;

        private ScriptedBookScreen(UUID token, class_2561 title, List<class_2561> pages, boolean acknowledgeClose) {
            // PageAccess supplies the page count and the pages to the parent screen.
            super(new PageAccess(pages));
            this.token = token;
            this.scriptedTitle = title;
            this.acknowledgeClose = acknowledgeClose;
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            // Draws the scripted title centered near the top of the screen.
            graphics.method_27534(this.field_22793, this.scriptedTitle, this.field_22789 / 2, 10, 0xA7A19A);
        }

        @Override
        public class_2561 method_25440() {
            return this.scriptedTitle;
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        /**
         * Both method_25419 and method_25432 call acknowledge, and the acknowledged flag lets only
         * the first call send.
         */
        @Override
        public void method_25419() {
            acknowledge();
            super.method_25419();
        }

        @Override
        public void method_25432() {
            acknowledge();
            super.method_25432();
        }

        private void acknowledge() {
            if (!this.acknowledgeClose
                || this.acknowledged
                || !NetworkManager.canServerReceive(DreamshiftNetwork.SCRIPTED_BOOK_CLOSED)) {
                return;
            }
            // Set before sending, so a second call from the other close path returns early.
            this.acknowledged = true;
            var buf = new class_2540(Unpooled.buffer());
            buf.method_10797(this.token);
            NetworkManager.sendToServer(DreamshiftNetwork.SCRIPTED_BOOK_CLOSED, buf);
        }
    }

    private record PageAccess(List<class_2561> pages) implements class_3872.class_3931 {
        private PageAccess {
            // Copies the list so later changes to the caller's list do not alter the pages;
            // List.copyOf also rejects null elements.
            pages = List.copyOf(pages);
        }

        @Override
        public int method_17560() {
            return this.pages.size();
        }

        @Override
        public class_5348 method_17561(int index) {
            // Out-of-range indexes return class_5348.field_25310 instead of throwing.
            return index < 0 || index >= this.pages.size() ? class_5348.field_25310 : this.pages.get(index);
        }
    }
}
