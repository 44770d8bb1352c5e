/*
 * Turns a Variant into BakedQuads. bake normalizes the variant with baking() and caches one result
 * per normal form. bakeNow loads the flattened model through ResolvedModel.Loader, builds one
 * ModelRotation from the variant and creates a quad for each drawable face of every element. quad
 * resolves the face's UV, texture slot and render layer through Textures, hands the geometry to
 * FaceBaker, and rotates the cull face so that culling follows the rotated model.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bakes variants into quads: geometry from the model's elements, textures from its material table, everything rotated and
 * resolved. Results are cached per variant.
 */
final class VariantBaker {

    private final ResolvedModel.Loader models;
    private final Textures textures;

    /** Keyed by the baking() normal form, so weights do not split the cache. */
    private final Map<Variant, List<BakedQuad>> baked = new ConcurrentHashMap<>();

    VariantBaker(ResolvedModel.Loader models, Textures textures) {
        this.models = models;
        this.textures = textures;
    }

    List<BakedQuad> bake(Variant variant) {
        // Normalizing first maps variants that differ only in weight to one entry, and
        // computeIfAbsent bakes each key only once.
        return baked.computeIfAbsent(variant.baking(), this::bakeNow);
    }

    /** Whether the variant's model uses ambient occlusion. */
    boolean ambientOcclusion(Variant variant) {
        // Goes through the loader's cache, so the model is not parsed again.
        return models.get(variant.model()).ambientOcclusion();
    }

    private List<BakedQuad> bakeNow(Variant variant) {
        var model = models.get(variant.model());
        var rotation = ModelRotation.of(variant);
        var quads = new ArrayList<BakedQuad>();
        for (var element : model.elements()) {
            var from = element.from();
            var to = element.to();
            // A degenerate axis means the element is flat: only faces perpendicular to it render.
            var dx = from[0] == to[0];
            var dy = from[1] == to[1];
            var dz = from[2] == to[2];
            var drawX = !dy && !dz;
            var drawY = !dx && !dz;
            var drawZ = !dx && !dy;
            for (var face : element.faces().entrySet()) {
                // A switch expression without default compiles only when it covers every Face
                // constant.
                var draw = switch (face.getKey()) {
                    case WEST, EAST -> drawX;
                    case DOWN, UP -> drawY;
                    case NORTH, SOUTH -> drawZ;
                };
                if (draw)
                    quads.add(quad(variant.model(), model, element, face.getKey(), face.getValue(), rotation));
            }
        }
        return List.copyOf(quads);
    }

    private BakedQuad quad(String modelId, ResolvedModel model, ModelElement element, Face face, ModelElement.FaceSpec spec, ModelRotation rotation) {
        // Without an explicit UV, FaceBaker.defaultUv derives one from the element's bounds.
        var uv = spec.uv() != null ? spec.uv() : FaceBaker.defaultUv(element.from(), element.to(), face);
        // Slot references work with or without a leading "#"; both name the same entry in the
        // material table.
        var slot = spec.texture().startsWith("#") ? spec.texture().substring(1) : spec.texture();
        var material = model.textures().get(slot);
        // A missing slot is recorded as the model id, "#" and the slot name, which is the form
        // missing() later lists.
        var texture = material == null ? textures.unresolved(modelId + "#" + slot) : textures.get(material.sprite());
        // The layer is classified from the UV rectangle as the model gives it, before FaceBaker
        // transforms it.
        var layer = textures.layer(texture, uv, material != null && material.forceTranslucent());
        var baked = FaceBaker.bake(element.from(), element.to(), face, uv, spec.rotation(), element.rotation(), rotation);
        // The cull face is rotated with the variant so it names the side the face points to after
        // rotation.
        var cullFace = spec.cullFace() == null ? null : rotation.rotate(spec.cullFace());
        // An element's shade override replaces the baked facing for shading only; the quad's
        // facing stays baked.facing().
        var shadeFace = element.shadeOverride() != null ? element.shadeOverride() : baked.facing();
        return new BakedQuad(baked.xyz(), baked.uv(), texture, cullFace, baked.facing(), spec.tintIndex(), shadeFace, element.lightEmission(), layer);
    }

}
