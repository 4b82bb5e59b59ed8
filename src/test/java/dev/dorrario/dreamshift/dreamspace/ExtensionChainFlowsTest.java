/*
 * Checks three chain flows and the bed-only return policy as plain method calls, with no server or
 * host; nextWorldAfter maps a world id to the next world in its chain and gives empty after the
 * last.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy.ScriptedAction;
import java.util.Optional;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

class ExtensionChainFlowsTest {
    @Test
    void eachChainWorldLeadsToTheNextAndTheLastLeadsNowhere() {
        // The barn chain runs Mosaic Meters, Floating Barn House, It Was Cold, And You Were Here
        // For Me, and gives empty after that.
        assertEquals(Optional.of(FloatingBarnHouseExtensionFlow.FLOATING_BARN_HOUSE_ID),
                FloatingBarnHouseExtensionFlow.nextWorldAfter(FloatingBarnHouseExtensionFlow.MOSAIC_METERS_ID));
        assertEquals(Optional.of(FloatingBarnHouseExtensionFlow.IT_WAS_COLD_ID),
                FloatingBarnHouseExtensionFlow.nextWorldAfter(FloatingBarnHouseExtensionFlow.FLOATING_BARN_HOUSE_ID));
        assertEquals(Optional.of(FloatingBarnHouseExtensionFlow.AND_YOU_WERE_HERE_FOR_ME_ID),
                FloatingBarnHouseExtensionFlow.nextWorldAfter(FloatingBarnHouseExtensionFlow.IT_WAS_COLD_ID));
        assertEquals(Optional.empty(), FloatingBarnHouseExtensionFlow.nextWorldAfter(FloatingBarnHouseExtensionFlow.AND_YOU_WERE_HERE_FOR_ME_ID));
        assertEquals(Optional.of(UngateEnxirFlow.ENXIR_ID), UngateEnxirFlow.nextWorldAfter(UngateEnxirFlow.THE_UNGATE_ID));
        assertEquals(Optional.empty(), UngateEnxirFlow.nextWorldAfter(UngateEnxirFlow.ENXIR_ID));
        assertEquals(Optional.of(OpaciticLunicFruinFlow.OPACITIC_FRUIN_ID), OpaciticLunicFruinFlow.nextWorldAfter(OpaciticLunicFruinFlow.OPACITIC_LUNIC_ID));
        // The Opacitic flow gives empty for an id from the barn chain.
        assertEquals(Optional.empty(), OpaciticLunicFruinFlow.nextWorldAfter(Dreamshift.id("mosaic_meters")));
    }

    @Test
    void theOpaciticTriggerIsAnInclusiveBox() {
        // These two points pass; each false case below moves one coordinate one step past them, to
        // x -10, y 186 or z -50.
        assertTrue(OpaciticLunicFruinFlow.isInsideTriggerRegion(new class_2338(-13, 182, -49)));
        assertTrue(OpaciticLunicFruinFlow.isInsideTriggerRegion(new class_2338(-11, 185, -45)));
        assertFalse(OpaciticLunicFruinFlow.isInsideTriggerRegion(new class_2338(-10, 184, -46)));
        assertFalse(OpaciticLunicFruinFlow.isInsideTriggerRegion(new class_2338(-12, 186, -46)));
        assertFalse(OpaciticLunicFruinFlow.isInsideTriggerRegion(new class_2338(-12, 184, -50)));
    }

    @Test
    void extensionWorldsOnlyLetBedsReturnThePlayer() {
        // Every event except sleep is answered with HANDLED and sleep with RETURN_TO_ORIGIN; every
        // call passes null, and these answers take it without throwing.
        var policy = FloatingBarnHouseExtensionFlow.bedOnlyReturnPolicy();
        assertTrue(policy.isScripted());
        assertEquals(ScriptedAction.HANDLED, policy.onFatalFall(null));
        assertEquals(ScriptedAction.HANDLED, policy.onVoidDamage(null));
        assertEquals(ScriptedAction.HANDLED, policy.onLogin(null));
        assertEquals(ScriptedAction.HANDLED, policy.onDimensionChangeAttempt(null, null));
        assertEquals(ScriptedAction.RETURN_TO_ORIGIN, policy.onSleepAttempt(null));
    }
}
