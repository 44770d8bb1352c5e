package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * One quad of a baked model, four corners.
 *
 * @param xyz four corners, 12 floats
 * @param uv four corners, the texture position, 8 floats
 * @param texture the sprite
 * @param cullFace the face the quad may be culled against, or null
 * @param lightFace the face used for the light, or null
 * @param tintIndex the tint index of whatever recolours the quad
 * @param shadeFace the face the shading uses
 * @param emission light level the quad emits
 * @param layer the render layer
 */
public record BakedQuad(
  float[] xyz,
  float[] uv,
  Texture texture,
  Face cullFace,
  Face lightFace,
  int tintIndex,
  Face shadeFace,
  int emission,
  Layer layer ) {
}
