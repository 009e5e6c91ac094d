/*
 * Cuts repeated work in EpicFight's SkinnedMesh.drawPosed by redirecting five calls inside it. The
 * isHidden redirect runs for each part: it resets per-part state, decides whether this mesh
 * caches, bumps the part epoch, and stores the part transform that the getVanillaPartTransform
 * redirect then hands back once. The position and normal redirects try the rigid caches first,
 * then per-vertex arrays stamped with the epoch, so a vertex skinned twice within one part is
 * computed once. All state sits on the mesh instance and relies on isHidden being called before
 * the other redirected calls for each part.
 */
package com.welneto.mixin;

import com.welneto.client.ArmourNormalCache;
import com.welneto.client.ArmourPositionCache;
import com.welneto.client.BodyMeshRenderScope;

import java.util.Arrays;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Skips collapsed EpicFight armour variants and reuses skinned vertices within a part. */
@Mixin(value = SkinnedMesh.class, remap = false)
public abstract class ArmourVariantRenderMixin {

  /**
   * Built on the first cached normal lookup; invalidated when the part epoch wraps.
   */
  @Unique private ArmourNormalCache bks$rigidNormals;
  /**
   * Built on the first cached position lookup; invalidated when the part epoch wraps.
   */
  @Unique private ArmourPositionCache bks$rigidPositions;
  /** Whether this mesh has fit-variant armour parts; null until the parts are scanned. */
  @Unique private Boolean bks$hasFitVariants;
  /** Whether skinning results for the current part are cached. */
  @Unique private boolean bks$cacheThisPart;
  /**
   * Stamp of the current cached part. 0 means no stamp yet, which is also what zero-filled slots
   * hold, so the redirects skip caching while it is 0.
   */
  @Unique private int bks$partEpoch;
  /**
   * Per vertex, the epoch in which bks$positions holds that vertex's skinned value.
   */
  @Unique private int[] bks$positionEpoch;
  @Unique private int[] bks$normalEpoch;
  /**
   * Per vertex, which normal index the stored normal was computed for.
   */
  @Unique private int[] bks$normalIndex;
  /**
   * Four floats (x, y, z, w) per vertex; vertex 5 uses slots 20 to 23.
   */
  @Unique private float[] bks$positions;
  @Unique private float[] bks$normals;
  /**
   * Part whose transform the hidden check already fetched; cleared once handed back.
   */
  @Unique private SkinnedMesh.SkinnedMeshPart bks$transformedPart;
  @Unique private OpenMatrix4f bks$partTransform;
  /** Reused per-piece slots for unpremultiplied normal transforms. */
  @Unique private OpenMatrix4f[] bks$normalPalette;
  /**
   * Next free slot in bks$normalPalette, reset to 0 at each part.
   */
  @Unique private int bks$normalMatrixIndex;

  /** Hide a fit variant only when its part transform collapses it to nothing. */
  @Redirect(
      method = "drawPosed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lyesman/epicfight/api/client/model/SkinnedMesh$SkinnedMeshPart;isHidden()Z"),
      require = 0)
  private boolean bks$skipUnusedVariant(SkinnedMesh.SkinnedMeshPart part) {
    // Cleared before any early return, so a hidden or uncached part leaves no stale transform or
    // cache flag for the later redirects.
    bks$transformedPart = null;
    bks$cacheThisPart = false;
    bks$normalMatrixIndex = 0;
    if (part.isHidden()) return true;
    try {
      // Part names are scanned once per mesh, and the result is kept for later draws.
      if (bks$hasFitVariants == null) {
        bks$hasFitVariants = false;
        for (Map.Entry<String, SkinnedMesh.SkinnedMeshPart> entry :
            ((SkinnedMesh) (Object) this).getPartEntry()) {
          String name = entry.getKey();
          if (name.startsWith("helmet_head_v0_")
              || name.startsWith("chestplate_right_arm_v0_")
              || name.startsWith("chestplate_left_arm_v0_")
              || name.startsWith("chestplate_body_v0_")
              || name.startsWith("leggings_body_v0_")
              || name.startsWith("leggings_right_leg_v0_")
              || name.startsWith("leggings_left_leg_v0_")
              || name.startsWith("boots_right_leg_v0_")
              || name.startsWith("boots_left_leg_v0_")) {
            bks$hasFitVariants = true;
            break;
          }
        }
      }
      // Meshes with fit variants or owned by BodyMeshRenderScope are cached; all others take the
      // plain paths.
      bks$cacheThisPart = bks$hasFitVariants || BodyMeshRenderScope.owns((SkinnedMesh) (Object) this);
      if (!bks$cacheThisPart) return false;
      // Sized once per mesh from the vertex count, with three position floats per vertex.
      if (bks$positionEpoch == null) {
        int size = ((SkinnedMesh) (Object) this).positions().length / 3;
        bks$positionEpoch = new int[size];
        bks$normalEpoch = new int[size];
        bks$normalIndex = new int[size];
        bks$positions = new float[size * 4];
        bks$normals = new float[size * 3];
      }
      // Each cached part takes a new epoch, so entries from the previous part stop matching
      // without clearing the arrays. Once the counter has wrapped through the negatives back to 0,
      // the arrays and rigid caches are reset and counting restarts at 1, since 0 is the value
      // empty slots hold.
      if (++bks$partEpoch == 0) {
        if (bks$rigidNormals != null) bks$rigidNormals.invalidate();
        if (bks$rigidPositions != null) bks$rigidPositions.invalidate();
        Arrays.fill(bks$positionEpoch, 0);
        Arrays.fill(bks$normalEpoch, 0);
        bks$partEpoch = 1;
      }
      OpenMatrix4f transform = part.getVanillaPartTransform();
      bks$partTransform = transform;
      bks$transformedPart = part;
      // Hidden only for meshes with fit variants, and only when each rotation row's squared length
      // is below 1.0E-6, that is, a length under 0.001. A uniform scale of 0.0005 gives 2.5E-7 and
      // hides the part; 0.01 gives 1.0E-4 and draws it.
      return bks$hasFitVariants
          && transform != null
          // A transform whose rotation rows are all near zero scales the part away.
          && (transform.m00 * transform.m00
                  + transform.m01 * transform.m01
                  + transform.m02 * transform.m02)
              < 1.0E-6F
          && (transform.m10 * transform.m10
                  + transform.m11 * transform.m11
                  + transform.m12 * transform.m12)
              < 1.0E-6F
          && (transform.m20 * transform.m20
                  + transform.m21 * transform.m21
                  + transform.m22 * transform.m22)
              < 1.0E-6F;
    } catch (LinkageError incompatibleApi) {
      // If EpicFight's API does not match, caching and variant hiding are switched off for this
      // mesh and the part is drawn normally. Leaving the flag false also stops a rescan.
      bks$hasFitVariants = false;
      bks$cacheThisPart = false;
      return false;
    }
  }

  /** Hands back the transform already looked up for the hidden check. */
  @Redirect(
      method = "drawPosed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lyesman/epicfight/api/client/model/SkinnedMesh$SkinnedMeshPart;getVanillaPartTransform()Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
      require = 0)
  private OpenMatrix4f bks$reusePartTransform(SkinnedMesh.SkinnedMeshPart part) {
    // Only the same part object gets the stored transform, and only once; any other call fetches
    // it afresh.
    if (part == bks$transformedPart) {
      bks$transformedPart = null;
      return bks$partTransform;
    }
    return part.getVanillaPartTransform();
  }

  /**
   * Strips the translation into a reused matrix instead of the new one
   * {@code removeTranslation()} would allocate.
   */
  @Redirect(
      method = "drawPosed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lyesman/epicfight/api/utils/math/OpenMatrix4f;removeTranslation()Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
      require = 0)
  private OpenMatrix4f bks$reuseNormalMatrix(OpenMatrix4f matrix) {
    // Outside a cached part, the original allocating call runs.
    if (!bks$cacheThisPart || bks$partEpoch == 0) return matrix.removeTranslation();
    // Each call within one part takes its own slot, so matrices handed out earlier in the part
    // stay intact. Slots are overwritten from the next part on.
    int index = bks$normalMatrixIndex++;
    if (bks$normalPalette == null) bks$normalPalette = new OpenMatrix4f[32];
    // A full palette doubles: index 32 grows it to 64 slots.
    if (index >= bks$normalPalette.length)
      bks$normalPalette = java.util.Arrays.copyOf(bks$normalPalette, index * 2);
    OpenMatrix4f normal = bks$normalPalette[index];
    if (normal == null) bks$normalPalette[index] = normal = new OpenMatrix4f();

    normal.load(matrix);
    // Zeroing m30 to m32 after the copy strips the translation in place.
    normal.m32 = 0.0F;
    normal.m31 = 0.0F;
    normal.m30 = 0.0F;
    return normal;
  }

  /** Reuse skinned vertex positions within one part. */
  @Redirect(
      method = "drawPosed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lyesman/epicfight/api/client/model/SkinnedMesh;getVertexPosition(ILorg/joml/Vector4f;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V"),
      require = 0)
  private void bks$reusePosition(
      SkinnedMesh mesh, int index, Vector4f dest, OpenMatrix4f[] poses) {
    // Uncached parts, or parts seen before any epoch, use the plain skinning call.
    if (!bks$cacheThisPart || bks$partEpoch == 0) {
      mesh.getVertexPosition(index, dest, poses);
      return;
    }
    if (bks$rigidPositions == null) bks$rigidPositions = new ArmourPositionCache(mesh);
    // A true return means the rigid cache has already filled dest.
    if (bks$rigidPositions.skin(mesh, index, dest, poses, bks$partEpoch)) return;

    int offset = index * 4;
    // A hit needs a stamp from this part's epoch; anything stored for an earlier part is
    // recomputed.
    if (bks$positionEpoch[index] == bks$partEpoch) {
      dest.set(
          bks$positions[offset],
          bks$positions[offset + 1],
          bks$positions[offset + 2],
          bks$positions[offset + 3]);
      return;
    }

    // On a miss, skin once, store the four components and stamp the slot.
    mesh.getVertexPosition(index, dest, poses);
    bks$positions[offset] = dest.x;
    bks$positions[offset + 1] = dest.y;
    bks$positions[offset + 2] = dest.z;
    bks$positions[offset + 3] = dest.w;
    bks$positionEpoch[index] = bks$partEpoch;
  }

  /** Reuse skinned vertex normals within one part, keyed by the vertex and its normal index. */
  @Redirect(
      method = "drawPosed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lyesman/epicfight/api/client/model/SkinnedMesh;getVertexNormal(IILorg/joml/Vector3f;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V"),
      require = 0)
  private void bks$reuseNormal(
      SkinnedMesh mesh, int index, int normal, Vector3f dest, OpenMatrix4f[] poses) {
    if (!bks$cacheThisPart || bks$partEpoch == 0) {
      mesh.getVertexNormal(index, normal, dest, poses);
      return;
    }
    // Built lazily like the position cache; a true return from skin means dest is already filled.
    if (bks$rigidNormals == null) bks$rigidNormals = new ArmourNormalCache(mesh);
    if (bks$rigidNormals.skin(mesh, index, normal, dest, poses, bks$partEpoch)) return;

    // Three floats per vertex: vertex 5 uses slots 15 to 17.
    int offset = index * 3;
    // The same vertex can be asked for with different normal indices. Only one is stored per
    // vertex, so a different index counts as a miss and overwrites it.
    if (bks$normalEpoch[index] == bks$partEpoch && bks$normalIndex[index] == normal) {
      dest.set(bks$normals[offset], bks$normals[offset + 1], bks$normals[offset + 2]);
      return;
    }
    mesh.getVertexNormal(index, normal, dest, poses);
    bks$normals[offset] = dest.x;
    bks$normals[offset + 1] = dest.y;
    bks$normals[offset + 2] = dest.z;
    bks$normalIndex[index] = normal;
    bks$normalEpoch[index] = bks$partEpoch;
  }
}
