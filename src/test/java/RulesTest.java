/*
 * Checks sketch rules that need no window, each on a fresh n0rad: filling and translating text,
 * matching a device locale to a supported language, achievement progress and unlocks, the splash
 * fade, and defaults when no settings exist.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import processing.data.JSONObject;

/** The sketch's rules that need no window, on a plain n0rad. */
class RulesTest {
    /**
     * JUnit makes a new instance for each test method, so no state such as
     * achievementNotifications carries from one test into another.
     */
    final n0rad game = new n0rad();

    {
        // Sets the sketch path to the working directory, the project root, as a started sketch does.
        game.sketchPath();
    }

    @Test
    void trFillsArgumentsAndFallsBackToTheKey() {
        // Placeholders {0} and {1} take the arguments in order; with no translations loaded the
        // key itself is the template.
        assertEquals("Level 3 · Highest available: 4", game.tr("Level {0} · Highest available: {1}", 3, 4));
        game.translations = JSONObject.parse("{\"Sound {0}\": \"Som {0}\"}");
        assertEquals("Som ON", game.tr("Sound {0}", "ON"));
        // A key missing from translations falls back to the key as written.
        assertEquals("Music {0}", game.tr("Music {0}"));
    }

    @Test
    void matchLanguageMapsLegacyCodesScriptsAndRegions() {
        // Read relative to the sketch path set above, the project root.
        game.supportedLanguages = game.loadJSONArray("locales/languages.json");
        assertEquals("he", game.matchLanguage(new Locale("iw")));
        assertEquals("id", game.matchLanguage(new Locale("in")));
        assertEquals("fil", game.matchLanguage(new Locale("tl")));
        // An explicit script outranks the region: Hant gives zh-TW even with region CN, as Hans
        // gives zh-CN with HK below.
        assertEquals("zh-TW", game.matchLanguage(Locale.forLanguageTag("zh-Hant-CN")));
        for (String country : List.of("TW", "HK", "MO")) assertEquals("zh-TW", game.matchLanguage(new Locale("zh", country)));
        assertEquals("zh-CN", game.matchLanguage(Locale.forLanguageTag("zh-Hans-HK")));
        // Without script or region, Chinese falls to zh-CN and Portuguese to pt-BR.
        assertEquals("zh-CN", game.matchLanguage(new Locale("zh")));
        assertEquals("pt-PT", game.matchLanguage(new Locale("pt", "PT")));
        assertEquals("pt-BR", game.matchLanguage(new Locale("pt")));
        assertEquals("ja", game.matchLanguage(new Locale("ja", "JP")));
        assertNull(game.matchLanguage(new Locale("xx")));
    }

    @Test
    void achievementsCountProgressAndQueueOnlyNewUnlocks() {
        game.achievementProgress = JSONObject.parse("{\"campaign\": 6, \"animals\": 2500, \"wave\": 30}");
        assertEquals(1, game.achievementValue(0));
        assertEquals(2, game.achievementValue(1));
        assertEquals(1000, game.achievementValue(3));
        assertEquals(0, game.achievementValue(4));
        assertEquals(25, game.achievementValue(7));
        // Bits 0 and 2 are set in both masks, so only bit 1, new in the second, is queued.
        game.queueAchievementUnlocks(0b101, 0b111);
        assertEquals(List.of(1), game.achievementNotifications);
    }

    @Test
    void trainingLevelCountsForNoAchievement() {
        // With the other arguments equal, level 0 sets no bit while level 1 sets bits 0 and 4.
        game.recordAchievementCompletion(false, 0, 10, 10);
        assertEquals(0, game.earnedAchievementMask());
        game.recordAchievementCompletion(false, 1, 10, 10);
        assertEquals(1 | 16, game.earnedAchievementMask());
    }

    @Test
    void startupOpacityFadesInThenOut() {
        // Opacity is full by 1 s, still full at 3.8 s and back to 0 at 4.8 s.
        assertEquals(0, game.startupOpacity(0));
        assertEquals(1, game.startupOpacity(1000));
        assertEquals(1, game.startupOpacity(3800));
        assertEquals(0, game.startupOpacity(4800));
    }

    @Test
    void missingSettingsGiveDefaultsAndAnUnsupportedLanguageFollowsTheDevice() throws Exception {
        Path home = Files.createTempDirectory("n0rad-home");
        // With user.home at an empty folder, getSettings finds no settings file and keeps its
        // defaults.
        System.setProperty("user.home", home.toString());
        game.getSettings();
        assertEquals(9999, game.resolutionWidth);
        assertTrue(game.soundOn);
        assertFalse(game.musicOn);
        assertEquals(-1, game.highestLevelPassed);
        assertEquals(0, game.level);
        game.supportedLanguages = game.loadJSONArray("locales/languages.json");
        // An unsupported code sets the preference back to system and uses the device language.
        game.selectLanguage("xx");
        assertEquals("system", game.languagePreference);
        assertEquals(game.deviceLanguage(), game.languageCode);
    }
}
