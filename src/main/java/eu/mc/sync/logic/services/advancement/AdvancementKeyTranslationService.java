/*
 * Turns an advancement's registry key into the translation key of its title, which is what the
 * backend receives as the message of an advancement interaction and renders in the reader's
 * language. Vanilla titles follow one pattern: minecraft:story/mine_stone has the title
 * advancements.story.mine_stone.title. Keys of other namespaces have no such convention and are
 * passed on unchanged. Recipe unlocks are advancements too (minecraft:recipes/...), but no player
 * earned anything by them, so they are recognised and left out.
 */
package eu.mc.sync.logic.services.advancement;

/**
 * Advancement keys as the backend wants them.
 */
public final class AdvancementKeyTranslationService {

    private static final String MINECRAFT = "minecraft";

    private AdvancementKeyTranslationService() {
    }

    /** Whether the key is a recipe unlock, such as {@code minecraft:recipes/misc/charcoal}. */
    public static boolean isRecipeUnlock(String key) {
        if (key == null) {
            return false;
        }
        String path = path(key.trim());
        return path.startsWith("recipes/") || path.equals("recipes");
    }

    /**
     * The title's translation key of a vanilla advancement, e.g. {@code minecraft:story/mine_stone} gives
     * {@code advancements.story.mine_stone.title}; keys of other namespaces come back unchanged, null stays null.
     */
    public static String translateToTranslatableKey(String key) {
        if (key == null) {
            return null;
        }
        String trimmed = key.trim();
        int colon = trimmed.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : trimmed.substring(0, colon);
        if (!MINECRAFT.equals(namespace) || path(trimmed).isEmpty()) {
            return trimmed;
        }
        return "advancements." + path(trimmed).replace('/', '.') + ".title";
    }

    /** The key without its namespace. */
    private static String path(String key) {
        int colon = key.indexOf(':');
        return colon < 0 ? key : key.substring(colon + 1);
    }
}
