package eu.mc.sync.logic.services.advancement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdvancementKeyTranslationServiceTest {

    @Test
    void skipsRecipesAndTranslatesStoryKeys() {
        // Recipe unlocks come in as advancements too, but are skipped.
        assertTrue(AdvancementKeyTranslationService.isRecipeUnlock("minecraft:recipes/misc/stick"));
        assertFalse(AdvancementKeyTranslationService.isRecipeUnlock("minecraft:story/mine_stone"));
        assertEquals("advancements.story.mine_stone.title",
            AdvancementKeyTranslationService.translateToTranslatableKey("minecraft:story/mine_stone"));
        // The namespace before the colon is dropped and a key without one is accepted; slashes
        // become dots.
        assertEquals("advancements.nether.root.title",
            AdvancementKeyTranslationService.translateToTranslatableKey("nether/root"));
    }
}
