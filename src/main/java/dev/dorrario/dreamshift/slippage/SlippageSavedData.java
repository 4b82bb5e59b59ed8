/*
 * Keeps Slippage faces in a map keyed by each face's id and persists them as world saved data
 * under their own save id. get fetches the instance from the level's data storage or creates it,
 * using load to rebuild it from a saved tag. put and remove flag the data as changed, and
 * method_75 writes every face back as one list entry.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;

public final class SlippageSavedData extends class_18 {
	private static final String SAVE_ID = "dreamshift_slippage_faces";
	private static final String FACES_KEY = "faces";

	private final Map<UUID, SlippageFace> facesById = new HashMap<>();

	public static SlippageSavedData get(class_3218 level) {
		return level.method_17983().method_17924(SlippageSavedData::load, SlippageSavedData::new, SAVE_ID);
	}

	public static SlippageSavedData load(class_2487 tag) {
		SlippageSavedData data = new SlippageSavedData();
		// List type 10 selects compound entries. Non-compound entries and entries whose fromTag
		// gives null are dropped, and a later entry with the same id replaces an earlier one.
		class_2499 list = tag.method_10554(FACES_KEY, 10);
		for (class_2520 entry : list) {
			if (entry instanceof class_2487 entryTag) {
				SlippageFace face = SlippageFace.fromTag(entryTag);
				if (face != null) {
					data.facesById.put(face.id(), face);
				}
			}
		}
		return data;
	}

	public void put(SlippageFace face) {
		this.facesById.put(face.id(), face);
		this.method_80();
	}

	public SlippageFace remove(UUID id) {
		SlippageFace removed = this.facesById.remove(id);
		if (removed != null) {
			this.method_80();
		}
		return removed;
	}

	public SlippageFace get(UUID id) {
		return this.facesById.get(id);
	}

	/**
	 * Returns the backing map itself, so callers see later puts and removes.
	 */
	public Map<UUID, SlippageFace> all() {
		return this.facesById;
	}

	@Override
	public class_2487 method_75(class_2487 tag) {
		class_2499 list = new class_2499();
		for (SlippageFace face : this.facesById.values()) {
			list.add(face.toTag());
		}
		tag.method_10566(FACES_KEY, list);
		return tag;
	}
}
