// Stand-in for Minecraft's LecternBlockEntity (intermediary class_3722): the book a lectern holds and the page it is open at.
package net.minecraft;

public class class_3722 extends class_2586 implements class_1263 {
    private class_1799 book = class_1799.field_8037;
    private int page;

    public class_3722(class_2338 pos, class_2680 state) {
        super(new class_2960("minecraft", "lectern"), pos, state);
    }

    // The book access the lectern's menu reads: one slot, the book.
    @Override public int method_5439() { return 1; }

    @Override public class_1799 method_5438(int slot) { return book; }

    @Override public void method_5447(int slot, class_1799 stack) { book = stack; method_5431(); }

    @Override public void method_11014(class_2487 tag) {
        // The book is kept as read. On a server level the game resolves a written book's page
        // texts here.
        book = tag.method_10573("Book", 10) ? class_1799.method_7915(tag.method_10562("Book")) : class_1799.field_8037;
        page = tag.method_10550("Page");
    }

    @Override protected void method_11007(class_2487 tag) {
        if (book.method_7960()) return;
        tag.method_10566("Book", book.method_7953(new class_2487()));
        tag.method_10569("Page", page);
    }
}
