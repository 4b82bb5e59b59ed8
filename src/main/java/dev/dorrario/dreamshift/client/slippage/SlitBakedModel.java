/*
 * Wraps another model and, for one chosen side only, replaces each quad on that side with copies
 * cut to the left and right of a band from 7/16 to 9/16 across the face, leaving the band itself
 * uncovered. maybeWrap decides whether a wrapper is needed at all. method_4707 passes every other
 * side straight to the delegate and sends the chosen side's quads through splitQuad. splitQuad
 * reads vertex positions and texture coordinates, and clampAxisAndUv pulls the far vertices of
 * each copy to the band edge, shifting UVs by the slope from textureSlope so the texture keeps its
 * scale.
 */
package dev.dorrario.dreamshift.client.slippage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.jetbrains.annotations.Nullable;

public final class SlitBakedModel implements class_1087 {
	/**
	 * Band edges in block units: the middle two sixteenths of the face width.
	 */
	private static final float SLIT_LEFT = 7.0F / 16.0F;
	private static final float SLIT_RIGHT = 9.0F / 16.0F;

	private final class_1087 delegate;
	private final class_2350 slitFace;

	private SlitBakedModel(class_1087 delegate, class_2350 slitFace) {
		this.delegate = delegate;
		this.slitFace = slitFace;
	}

	/**
	 * Already-wrapped models come back unchanged, so wrapping twice never nests; a null side or
	 * one whose axis answers true to method_10178 also gets no wrapper.
	 */
	public static class_1087 maybeWrap(class_1087 delegate, class_2350 slit) {
		if (delegate instanceof SlitBakedModel) {
			return delegate;
		}
		if (slit == null || slit.method_10166().method_10178()) {
			return delegate;
		}
		return new SlitBakedModel(delegate, slit);
	}

	@Override
	public List<class_777> method_4707(@Nullable class_2680 state, @Nullable class_2350 side, class_5819 random) {
		// Any other side, including null, gets the delegate's list untouched.
		if (side != this.slitFace) {
			return this.delegate.method_4707(state, side, random);
		}

		List<class_777> source = this.delegate.method_4707(state, side, random);
		if (source.isEmpty()) {
			return Collections.emptyList();
		}

		// Each source quad yields at most two pieces, hence the doubled capacity; the caller
		// receives a read-only list.
		List<class_777> transformed = new ArrayList<>(source.size() * 2);
		for (class_777 quad : source) {
			transformed.addAll(splitQuad(quad, this.slitFace));
		}
		return Collections.unmodifiableList(transformed);
	}

	/**
	 * This and the remaining overrides forward to the delegate, so only the chosen side's quads
	 * differ.
	 */
	@Override
	public boolean method_4708() {
		return this.delegate.method_4708();
	}

	@Override
	public boolean method_4712() {
		return this.delegate.method_4712();
	}

	@Override
	public boolean method_24304() {
		return this.delegate.method_24304();
	}

	@Override
	public boolean method_4713() {
		return this.delegate.method_4713();
	}

	@Override
	public class_1058 method_4711() {
		return this.delegate.method_4711();
	}

	@Override
	public class_809 method_4709() {
		return this.delegate.method_4709();
	}

	@Override
	public class_806 method_4710() {
		return this.delegate.method_4710();
	}

	// Cuts a face quad into the parts left and right of the slit, leaving the slit itself open.
	static List<class_777> splitQuad(class_777 quad, class_2350 slitFace) {
		// Only data of exactly 32 ints, read as four vertices of eight ints, is split; anything
		// else is returned whole.
		int[] data = quad.method_3357();
		if (data.length != 32) {
			return List.of(quad);
		}

		int stride = data.length >> 2;
		float[] axis = new float[4];
		float[] coords = new float[12];
		float[] uvU = new float[4];
		float[] uvV = new float[4];

		for (int vi = 0; vi < 4; vi++) {
			int offset = vi * stride;
			coords[vi * 3] = Float.intBitsToFloat(data[offset]);
			coords[vi * 3 + 1] = Float.intBitsToFloat(data[offset + 1]);
			coords[vi * 3 + 2] = Float.intBitsToFloat(data[offset + 2]);
			axis[vi] = horizontalAxisOf(slitFace, coords[vi * 3], coords[vi * 3 + 1], coords[vi * 3 + 2]);
			// Ints 4 and 5 of each vertex are read as the u and v texture coordinates.
			uvU[vi] = Float.intBitsToFloat(data[offset + 4]);
			uvV[vi] = Float.intBitsToFloat(data[offset + 5]);
		}

		// A vertex exactly on 7/16 or 9/16 counts as none of the three, e.g. a quad from 0 to 1
		// has two left, two right and none inside.
		boolean anyLeftOfSlit = false;
		boolean anyRightOfSlit = false;
		boolean anyInsideSlit = false;
		for (float value : axis) {
			if (value < SLIT_LEFT) {
				anyLeftOfSlit = true;
			}
			if (value > SLIT_RIGHT) {
				anyRightOfSlit = true;
			}
			if (value > SLIT_LEFT && value < SLIT_RIGHT) {
				anyInsideSlit = true;
			}
		}

		float minAxis = Math.min(axis[0], Math.min(axis[1], Math.min(axis[2], axis[3])));
		float maxAxis = Math.max(axis[0], Math.max(axis[1], Math.max(axis[2], axis[3])));
		// The floor keeps the span positive for a quad of zero width.
		float axisSpan = Math.max(maxAxis - minAxis, 1.0E-5F);
		float uSlope = textureSlope(axis, uvU, minAxis, maxAxis);
		float vSlope = textureSlope(axis, uvV, minAxis, maxAxis);

		// A quad wholly on one side, touching the band at most at its edge, needs no cut. A quad
		// wholly inside the band sets neither flag below, so it yields no pieces and vanishes.
		if (!anyInsideSlit && (!anyLeftOfSlit || !anyRightOfSlit)) {
			return List.of(quad);
		}
		if (!anyInsideSlit && !anyLeftOfSlit && !anyRightOfSlit) {
			return Collections.emptyList();
		}

		List<class_777> out = new ArrayList<>(2);
		if (anyLeftOfSlit) {
			// Left piece: vertices at or beyond 7/16 are pulled back to 7/16.
			int[] dup = cloneVertexData(stride, data);
			clampAxisAndUv(dup, stride, slitFace, SLIT_LEFT, false, coords, uvU, uvV, axisSpan, uSlope, vSlope);
			out.add(copyQuadShell(quad, dup));
		}
		if (anyRightOfSlit) {
			int[] dup = cloneVertexData(stride, data);
			// Right piece: vertices at or below 9/16 are pushed up to 9/16.
			clampAxisAndUv(dup, stride, slitFace, SLIT_RIGHT, true, coords, uvU, uvV, axisSpan, uSlope, vSlope);
			out.add(copyQuadShell(quad, dup));
		}

		return out.isEmpty() ? List.of() : out;
	}

	/**
	 * field_11043 and field_11035 measure along x, field_11034 and field_11039 along z; any other
	 * side falls back to x.
	 */
	static float horizontalAxisOf(class_2350 slitFace, float x, float y, float z) {
		return switch (slitFace) {
			case field_11043, field_11035 -> x;
			case field_11034, field_11039 -> z;
			default -> x;
		};
	}

	/**
	 * Averages the coordinate at vertices on the minimum and on the maximum of the axis and
	 * divides the difference by the span, e.g. axis {0,0,1,1} with u {0,0,16,16} gives 16 per
	 * block; returns 0 when the span is under 1e-5.
	 */
	static float textureSlope(float[] axis, float[] uv, float minAxis, float maxAxis) {
		float minSum = 0.0F;
		float maxSum = 0.0F;
		int minCount = 0;
		int maxCount = 0;
		for (int i = 0; i < axis.length; i++) {
			if (Math.abs(axis[i] - minAxis) < 1.0E-5F) {
				minSum += uv[i];
				minCount++;
			}
			if (Math.abs(axis[i] - maxAxis) < 1.0E-5F) {
				maxSum += uv[i];
				maxCount++;
			}
		}
		if (minCount == 0 || maxCount == 0 || Math.abs(maxAxis - minAxis) < 1.0E-5F) {
			return 0.0F;
		}

		return ((maxSum / maxCount) - (minSum / minCount)) / (maxAxis - minAxis);
	}

	/**
	 * Reads original positions and UVs from the arrays passed in, not from data, so both pieces
	 * are cut from the unmodified quad.
	 */
	static void clampAxisAndUv(int[] data,
			int stride,
			class_2350 slitFace,
			float bound,
			boolean fromRightSide,
			float[] origXYZ,
			float[] origUvU,
			float[] origUvV,
			float axisSpan,
			float uSlope,
			float vSlope) {
		for (int vi = 0; vi < 4; vi++) {
			int offset = vi * stride;
			float ox = origXYZ[vi * 3];
			float oy = origXYZ[vi * 3 + 1];
			float oz = origXYZ[vi * 3 + 2];
			float oldAxis = horizontalAxisOf(slitFace, ox, oy, oz);
			float newAxis = oldAxis;
			float oldU = origUvU[vi];
			float oldV = origUvV[vi];
			if (fromRightSide) {
				if (oldAxis <= bound) {
					newAxis = bound;
				}
			} else {
				if (oldAxis >= bound) {
					newAxis = bound;
				}
			}
			// Only moved vertices get new UVs. With uSlope 16, a vertex at x=1 clamped to 7/16 has
			// delta -9/16, so u goes from 16 to 7.
			if (Math.abs(newAxis - oldAxis) > 1.0E-6D && axisSpan > 1.0E-5D) {
				float delta = newAxis - oldAxis;
				data[offset + 4] = Float.floatToRawIntBits(oldU + delta * uSlope);
				data[offset + 5] = Float.floatToRawIntBits(oldV + delta * vSlope);
			}

			// Only the coordinate on the face's horizontal axis is rewritten; any other side keeps
			// its positions.
			switch (slitFace) {
				case field_11043, field_11035 -> data[offset] = Float.floatToRawIntBits(newAxis);
				case field_11034, field_11039 -> data[offset + 2] = Float.floatToRawIntBits(newAxis);
				default -> {
				}
			}
		}
	}

	static int[] cloneVertexData(int stride, int[] data) {
		int[] dup = new int[data.length];
		System.arraycopy(data, 0, dup, 0, data.length);
		return dup;
	}

	/**
	 * The clipped vertex data is combined with the source's other four properties as they were.
	 */
	static class_777 copyQuadShell(class_777 source, int[] vertexData) {
		return new class_777(vertexData, source.method_3359(), source.method_3358(), source.method_35788(), source.method_24874());
	}
}
