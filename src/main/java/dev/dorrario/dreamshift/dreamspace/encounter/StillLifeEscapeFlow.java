/*
 * Computes where along a straight move a point first enters a sphere, by solving for the nearest
 * intersection of the segment with the sphere.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class StillLifeEscapeFlow {

	private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-12;

	private StillLifeEscapeFlow() {
	}

	/**
	 * Returns the first normalized movement fraction whose linear sample enters the protected sphere.
	 * Zero indicates pre-existing penetration; NaN indicates a clean path.
	 */
	public static double firstContactProgress(class_243 start, class_243 end, class_243 contactCenter, double contactRange) {
		double radius = Math.max(0.0, contactRange);
		class_243 startOffset = start.method_1020(contactCenter);
		// A start on the surface counts as contact.
		if (startOffset.method_1027() <= radius * radius) {
			return 0.0;
		}

		class_243 movement = end.method_1020(start);
		double movementLengthSqr = movement.method_1027();
		if (movementLengthSqr <= MIN_SEGMENT_LENGTH_SQR) {
			return Double.NaN;
		}

		double projection = startOffset.method_1026(movement);
		// This is the quarter discriminant of |s + t·m|² = r², where s is the start offset and m
		// the movement.
		double discriminant = projection * projection
			- movementLengthSqr * (startOffset.method_1027() - radius * radius);
		if (discriminant < 0.0) {
			return Double.NaN;
		}

		// The smaller root is the entry. For example, from (0,0,-3) to (0,0,3) with radius 1 at
		// the origin: (18 − 6) / 36 = 1/3.
		double progress = (-projection - Math.sqrt(discriminant)) / movementLengthSqr;
		// Roots outside 0..1 lie beyond the segment.
		return progress >= 0.0 && progress <= 1.0 ? class_3532.method_15350(progress, 0.0, 1.0) : Double.NaN;
	}
}
