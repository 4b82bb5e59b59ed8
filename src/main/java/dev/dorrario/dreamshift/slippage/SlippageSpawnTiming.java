package dev.dorrario.dreamshift.slippage;

/**
 * When a natural slippage spawn is tried, from the ticks a player has been eligible: no roll
 * before the minimum, a roll per check from then on, and a forced spawn at the maximum.
 */
public final class SlippageSpawnTiming {
    private SlippageSpawnTiming() {
    }

    /**
     * With the defaults, a roll is due from 6000 eligible ticks and a spawn is forced at 36000.
     */
    public static boolean isForced(int eligibleTicks, int maximumEligibleTicks) {
        return eligibleTicks >= maximumEligibleTicks;
    }

    public static boolean isRollDue(int eligibleTicks, int minimumEligibleTicks) {
        return eligibleTicks >= minimumEligibleTicks;
    }
}
