/*
 * Builds a census snapshot from an optional animation roster, reached by reflection, as both
 * readable lines and a JSON tree. Each source clip's metadata is copied into the JSON, resolved by
 * name and labelled: weapon_melee for an AttackAnimation, cast_or_action for any other registered
 * animation, unregistered otherwise. After the first failure, every later call skips the lookup
 * and returns empty lines.
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;

/** Reads optional authored-art metadata for the census, without turning it into invader strategy or melee profiles. */
final class SourceArtCatalogue {
	/**
	 * Latches on any failure and is never reset, so the reflective lookup is tried at most until
	 * it first fails.
	 */
	private static boolean failed;

	record Snapshot(List<String> lines, JsonObject json) {}

	static Snapshot read() {
		JsonObject root = new JsonObject();
		JsonArray rows = new JsonArray();
		root.add("clips", rows);
		root.addProperty("purpose", "source metadata only; not a melee profile or an AI policy");
		// Even when skipped, the snapshot still carries the purpose note and an empty clips array.
		if (failed) return new Snapshot(List.of(), root);
		try {
			// The class is looked up without being initialised.
			Class<?> owner = Class.forName("com.bk.arts.art.RosterAnimations", false,
					SourceArtCatalogue.class.getClassLoader());
			Object timeline = owner.getMethod("timeline").invoke(null);
			Method clipsMethod = timeline.getClass().getMethod("clips");
			Method artsMethod = timeline.getClass().getMethod("arts");
			Method byName = owner.getMethod("byName", String.class);
			Map<?, ?> clips = (Map<?, ?>) clipsMethod.invoke(timeline);
			Map<?, ?> arts = (Map<?, ?>) artsMethod.invoke(timeline);
			root.addProperty("families", arts.size());
			List<String> lines = new ArrayList<>();
			lines.add(arts.size() + " authored art families, " + clips.size() + " source clips.");
			lines.add("Source phases/effects are metadata; only actual AttackAnimation clips enter melee profiles.");
			Gson gson = new Gson();
			for (Map.Entry<?, ?> entry : clips.entrySet()) {
				// Each clip value must serialise to a JSON object. Otherwise getAsJsonObject
				// throws, the catch below sets the failed latch, and the rows added so far stay in
				// the returned root.
				JsonObject metadata = gson.toJsonTree(entry.getValue()).getAsJsonObject();
				Object resolved = byName.invoke(null, String.valueOf(entry.getKey()));
				String classification = "unregistered";
				if (resolved instanceof AnimationManager.AnimationAccessor<?> accessor) {
					DynamicAnimation animation = accessor.get();
					classification = animation instanceof AttackAnimation ? "weapon_melee" : "cast_or_action";
					metadata.addProperty("animationId", String.valueOf(accessor.registryName()));
					metadata.addProperty("runtimeClass", animation.getClass().getName());
				}
				metadata.addProperty("classification", classification);
				rows.add(metadata);
				// A metadata key that is missing is printed as null.
				lines.add(entry.getKey() + " [" + classification + "] skill=" + metadata.get("skill")
						+ " stage=" + metadata.get("stage") + " sourcePhases=" + metadata.get("phases")
						+ " effects=" + metadata.get("effects"));
			}
			return new Snapshot(List.copyOf(lines), root);
		} catch (ClassNotFoundException absent) {
			failed = true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			failed = true;
			BksInvaders.LOGGER.warn("[invaders census] Optional authored-art metadata unavailable; measured attacks remain readable: {}",
					unavailable.toString());
		}
		// On failure the lines are empty, but root keeps whatever families count and rows were
		// written before the error.
		return new Snapshot(List.of(), root);
	}

	private SourceArtCatalogue() {}
}
