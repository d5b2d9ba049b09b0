package eu.mc.sync.logic.services.advancement;

/**
 * Turns advancement keys into the translation keys of their titles, which the
 * bot shows in the language of its server.
 */
public final class AdvancementKeyTranslationService {

    private AdvancementKeyTranslationService() {
    }

    /**
     * Recipe unlocks are advancements too ({@code minecraft:recipes/...}), but
     * not ones a player completes.
     */
    public static boolean isRecipeUnlock(String advancementKey) {
        return advancementKey != null && path(advancementKey).startsWith("recipes/");
    }

    /** {@code minecraft:story/mine_stone} becomes {@code advancements.story.mine_stone.title}. */
    public static String translateToTranslatableKey(String advancementKey) {
        return "advancements." + path(advancementKey).replace('/', '.') + ".title";
    }

    /** The key without its namespace. */
    private static String path(String advancementKey) {
        return advancementKey.substring(advancementKey.indexOf(':') + 1);
    }
}
