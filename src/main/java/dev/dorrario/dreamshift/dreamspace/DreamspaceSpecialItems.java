/*
 * Builds the two named special item stacks, "Industrial Rebirth" and "Stale Light", recognizes
 * them, and finds or takes an Industrial Rebirth from an inventory. The factory methods attach a
 * text built from a name constant. The recognizers check the item type and the exact plain string
 * of the stack's name, so any stack with the same item and name matches no matter where it came
 * from. hasIndustrialRebirth and removeOneIndustrialRebirth both rely on
 * findIndustrialRebirthSlot.
 */
package dev.dorrario.dreamshift.dreamspace;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2561;

public final class DreamspaceSpecialItems {
  public static final String INDUSTRIAL_REBIRTH_NAME = "Industrial Rebirth";
  public static final String STALE_LIGHT_NAME = "Stale Light";

  private DreamspaceSpecialItems() {}

  public static class_1799 industrialRebirth() {
    class_1799 stack = new class_1799(class_1802.field_17515);
    stack.method_7977(nonItalicName(INDUSTRIAL_REBIRTH_NAME));
    return stack;
  }

  public static class_1799 staleLightPotion() {
    // The stack is passed through class_1844.method_8061 with class_1847.field_8985.
    // isStaleLightPotion reads the same value back through method_8063, so a change here must be
    // made there too.
    class_1799 stack = class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8985);
    stack.method_7977(
        class_2561.method_43470(STALE_LIGHT_NAME)
            .method_27694(style -> style.method_10977(class_124.field_1063).method_10978(false)));
    return stack;
  }

  public static boolean isIndustrialRebirth(class_1799 stack) {
    return isNamedItem(stack, class_1802.field_17515, INDUSTRIAL_REBIRTH_NAME);
  }

  public static boolean isStaleLightPotion(class_1799 stack) {
    // Name and item alone are not enough here: the stack must also carry class_1847.field_8985.
    return isNamedItem(stack, class_1802.field_8574, STALE_LIGHT_NAME)
        && class_1844.method_8063(stack) == class_1847.field_8985;
  }

  public static boolean hasIndustrialRebirth(class_1661 inventory) {
    return findIndustrialRebirthSlot(inventory) >= 0;
  }

  public static class_1799 removeOneIndustrialRebirth(class_1661 inventory) {
    int slot = findIndustrialRebirthSlot(inventory);
    if (slot < 0) {
      // When no slot matches, the constant field_8037 comes back. Callers detect this case with
      // method_7960.
      return class_1799.field_8037;
    }

    class_1799 stack = inventory.method_5438(slot);
    // One item is split off the stack in its slot. If that empties the slot's stack, the slot is
    // set to field_8037. method_5431 is then called on the inventory every time.
    class_1799 removed = stack.method_7971(1);
    if (stack.method_7960()) {
      inventory.method_5447(slot, class_1799.field_8037);
    }
    inventory.method_5431();
    return removed;
  }

  private static int findIndustrialRebirthSlot(class_1661 inventory) {
    // Slots are scanned from index 0 upward, so the lowest matching slot wins.
    for (int slot = 0; slot < inventory.method_5439(); slot++) {
      if (isIndustrialRebirth(inventory.method_5438(slot))) {
        return slot;
      }
    }
    return -1;
  }

  // Special items are identified by item type plus their exact custom name.
  private static boolean isNamedItem(class_1799 stack, class_1792 item, String exactName) {
    // getString compares only the flattened text, so styling such as colour or italics is ignored,
    // while case and spacing must match exactly.
    return stack.method_31574(item)
        && stack.method_7938()
        && stack.method_7964().getString().equals(exactName);
  }

  private static class_2561 nonItalicName(String name) {
    return class_2561.method_43470(name).method_27694(style -> style.method_10978(false));
  }
}
