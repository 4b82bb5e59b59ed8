/*
 * Runs the mod's shared setup and supplies the identifiers and logger that the rest of the code
 * uses. init is guarded by a static flag, so only the first call registers anything. Server
 * network receivers come first, then blocks, items, entity types and sounds. Scene, world, map,
 * portal, session and return managers follow, with the config loaded partway through, and slip,
 * encounter and slippage systems come last. id builds identifiers under the MOD_ID namespace, and
 * LOGGER is the shared log channel named after MOD_NAME.
 */
package dev.dorrario.dreamshift;

import dev.dorrario.dreamshift.command.DreamshiftCommands;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.dreamspace.IndustrialRebirthLootPlatform;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.dreamspace.OpaciticLunicFruinFlow;
import dev.dorrario.dreamshift.dreamspace.UngateEnxirFlow;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounterManager;
import dev.dorrario.dreamshift.dreamspace.encounter.ParagraphAisleEncounterFlow;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.index.UnwrittenIndexCatalogue;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.DreamspaceInventoryIsolation;
import dev.dorrario.dreamshift.slip.SlipReturnAnchorTracker;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.FallSlipTrigger;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.slip.trigger.RandomSlipTrigger;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredMapManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredPortalManager;
import dev.dorrario.dreamshift.world.DreamspaceEntityPolicy;
import dev.dorrario.dreamshift.world.DreamspaceEnvironmentManager;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Dreamshift {
    public static final String MOD_ID = "dreamshift";
    /**
     * Evaluates to "dreamshiftcustom", a second namespace formed by appending "custom" to MOD_ID.
     */
    public static final String CUSTOM_NAMESPACE = MOD_ID + "custom";
    public static final String MOD_NAME = "Dreamshift";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Static latch that only init reads and sets; nothing clears it, so setup cannot be rerun in
     * the same process.
     */
    private static boolean initialized;

    private Dreamshift() {
    }

    /**
     * Example: id("shaders/post/dreamspace_glitch.json") yields
     * dreamshift:shaders/post/dreamspace_glitch.json, the form DreamshiftGlitchEffect uses to
     * locate its shader chain.
     */
    public static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    public static void init() {
        if (initialized) {
            return;
        }

        // The flag is set before any registration, so a nested or repeated call to init made
        // during setup returns at once instead of registering twice.
        initialized = true;
        DreamshiftNetwork.registerServerReceivers();
        ModBlocks.init();
        ModItems.init();
        ModEntityTypes.init();
        ModSoundEvents.init();
        DreamspaceSceneManager.init();
        DreamspaceScenePlacer.init();
        DreamspaceWorldManager.init();
        DreamspaceAuthoredMapManager.init();
        DreamspaceAuthoredPortalManager.init();
        DreamspaceRuntimeManager.init();
        DreamspaceEnvironmentManager.init();
        DreamspaceSessionManager.init();
        SlipReturnAnchorTracker.init();
        DreamspaceReturnFailsafeManager.init();
        DreamspaceEntityPolicy.init();
        DreamspaceMusicManager.init();
        // Config loading sits between the music manager and ComplexMemory, and every init call
        // above it runs before the config is loaded; moving calls across this line changes which
        // steps run before the load.
        DreamshiftConfig.load();
        ComplexMemory.init();
        DreamshiftCommands.init();
        NaturalSlipCooldowns.init();
        DreamspaceInventoryIsolation.init();
        DystopicRuinsAccess.init();
        JourneyAngelicStationFlow.init();
        FloatingBarnHouseExtensionFlow.init();
        OpaciticLunicFruinFlow.init();
        UngateEnxirFlow.init();
        FracturedToolManager.init();
        IndustrialRebirthLootPlatform.init();
        DreamshiftTransitionMaskManager.init();
        SlipTransitionManager.init();
        FallSlipTrigger.init();
        RandomSlipTrigger.init();
        ParagraphAisleEncounterFlow.init();
        DreamspaceEncounterManager.init();
        FamiliarityTracker.init();
        UnwrittenIndexCatalogue.init();
        SlippageClientCapabilities.init();
        SlippageManager.init();
        // Reached only on the first call, after every init above has returned without throwing.
        LOGGER.info("{} common init loaded.", MOD_NAME);
    }
}
