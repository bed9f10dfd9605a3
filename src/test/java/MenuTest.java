/*
 * Exercises the title menu, and each screen it opens, through synthetic hovers, clicks and key
 * presses on one sketch that is started once for the whole class. The start settings mark level 1
 * as passed and seed the animals achievement with 42; the settings and achievements checks read
 * those values back. After every test, backToTitleScreen returns the sketch to the title. Each
 * test can therefore use open, which clicks a title item and waits for the screen it should lead
 * to.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONArray;

/** The title menu and the screens it opens, each used with the mouse and keys. */
class MenuTest extends SketchTest {
    @BeforeAll
    static void begin() throws Exception {
        // With highestLevelPassed at 1, the level selector offers up to level 2. The seeded
        // animals value is what achievementValue(2) reports later.
        start("{\"resolutionWidth\": 1280, \"resolutionHeight\": 720, \"highestLevelPassed\": 1,"
                + " \"achievements\": {\"animals\": 42}}");
    }

    @AfterEach
    void backToTitle() throws Exception {
        // The sketch is shared, and a test may end on any screen, so each test must start from the
        // title.
        run(sketch::backToTitleScreen);
    }

    static void open(int titleItem, n0rad.GameScreen screen) throws Exception {
        clickItem(sketch.titleScreenMenuItems[titleItem]);
        waitFor(screen.toString(), () -> sketch.currentScreen == screen, 10);
    }

    static void waitForTitle() throws InterruptedException {
        waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);
    }

    @Test
    void hoveringHighlightsAnItem() throws Exception {
        // at gives the item's on-screen point. Hovering it must highlight SETTINGS alone, and
        // moving to a corner must clear the highlight.
        int[] p = at(sketch.titleScreenMenuItems[2]);
        moveTo(p[0], p[1]);
        waitFor("SETTINGS highlighted", () -> sketch.titleScreenMenuItems[2].wasMouseOver, 5);
        assertFalse(sketch.titleScreenMenuItems[0].wasMouseOver);
        moveTo(5, 5);
        waitFor("no highlight", () -> !sketch.titleScreenMenuItems[2].wasMouseOver, 5);
    }

    @Test
    void settingsChangeOnClickAndAreSavedForTheNextStart() throws Exception {
        open(2, n0rad.GameScreen.SETTINGS);
        n0rad.menuItem[] items = sketch.settingsMenuItems;
        // Clicks each of items 2 to 11 once, the level selector (12) twice and item 1 once. Two
        // selector clicks leave level 2; the third click, further down, wraps the level to 0.
        for (int i : new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 1 }) clickItem(items[i]);
        assertChangedSettings(sketch);
        assertEquals(2, sketch.level);
        assertEquals("Sound OFF", items[2].text);
        assertEquals("Invert tilt ON", items[8].text);
        assertEquals("Level 2 · Highest available: 2", items[12].text);
        clickItem(items[12]);
        assertEquals(0, sketch.level);
        clickItem(items[0]);
        assertEquals(1, sketch.preferredDisplay);

        // Item 13 leaves for the title. A fresh n0rad, never started, then runs sketchPath and
        // getSettings and must hold the same values, which shows they were written to disk.
        clickItem(items[13]);
        waitForTitle();
        n0rad restarted = new n0rad();
        restarted.sketchPath();
        restarted.getSettings();
        assertChangedSettings(restarted);
    }

    /** The values one click on each settings item gives, from the defaults. */
    static void assertChangedSettings(n0rad game) {
        assertFalse(game.soundOn);
        assertTrue(game.musicOn);
        assertEquals(0.1f, game.soundVolume, 1e-6);
        assertEquals(0.8f, game.musicVolume, 1e-6);
        assertFalse(game.invertMovementX);
        assertFalse(game.invertMovementZ);
        assertTrue(game.invertTilt);
        assertEquals(0.15f, game.lookSensitivity, 1e-6);
        assertEquals(72, game.gameFontSize);
        assertEquals(n0rad.GameDifficulty.REGULAR, game.gameDifficulty);
        assertEquals(1366, game.resolutionWidth);
        assertEquals(768, game.resolutionHeight);
    }

    @Test
    void languagesPageByEightAndTranslateTheMenus() throws Exception {
        open(2, n0rad.GameScreen.SETTINGS);
        clickItem(sketch.settingsMenuItems[15]);
        waitFor("the language list", () -> sketch.currentScreen == n0rad.GameScreen.LANGUAGE, 10);
        JSONArray languages = sketch.supportedLanguages;
        assertEquals(11, sketch.languageMenuItems.length);
        assertEquals("Device language", sketch.languageMenuItems[0].text.replace("[x] ", ""));
        // The list's last three items are used from the end: BACK, then next page, then previous
        // page. The Right arrow turns to page 1, next goes to page 2, where next is disabled, and
        // previous returns to page 1.
        type((char) PApplet.CODED, PApplet.RIGHT);
        assertEquals(1, sketch.languagePage);
        n0rad.menuItem next = sketch.languageMenuItems[sketch.languageMenuItems.length - 2];
        clickItem(next);
        assertEquals(2, sketch.languagePage);
        assertFalse(sketch.languageMenuItems[sketch.languageMenuItems.length - 2].enabled);
        clickItem(sketch.languageMenuItems[sketch.languageMenuItems.length - 3]);
        assertEquals(1, sketch.languagePage);

        // Every language name draws in its own script's font.
        String[][] scripts = { { "ar", "Naskh Arabic" }, { "he", "Hebrew" }, { "hi", "Devanagari" }, { "bn", "Bengali" },
                { "ta", "Tamil" }, { "te", "Telugu" }, { "th", "Thai" }, { "ja", "CJK JP" }, { "ko", "CJK KR" },
                { "zh-CN", "CJK SC" }, { "zh-TW", "CJK TC" } };
        // For each language code, finds the language's name in supportedLanguages. fontFor, given
        // the name's first code point, must pick a font whose English name contains the script's
        // family part. The rendered name must also be wider than 10 pixels. A code missing from
        // the list leaves name null, and the test fails at codePointAt.
        for (String[] script : scripts) {
            String name = null;
            for (int i = 0; i < languages.size(); i++)
                if (languages.getJSONObject(i).getString("code").equals(script[0])) name = languages.getJSONObject(i).getString("name");
            String font = sketch.desktopText.fontFor(name.codePointAt(0), script[0], null).getFontName(Locale.ENGLISH);
            assertTrue(font.contains(script[1]), name + " draws in " + font);
            // name changes inside the loop, so it is copied into an effectively final local for
            // the lambda.
            String shown = name;
            assertTrue(onSketch(() -> sketch.rasterText(shown, 30).image.width) > 10);
        }

        n0rad.menuItem portuguese = null;
        // Searches only the current page's items, which is page 1 after the paging above.
        for (n0rad.menuItem item : sketch.languageMenuItems)
            if (item.text.equals("Português (Brasil)")) portuguese = item;
        clickItem(portuguese);
        waitFor("settings again", () -> sketch.currentScreen == n0rad.GameScreen.SETTINGS, 10);
        assertEquals("pt-BR", sketch.languageCode);
        assertEquals("JOGAR", sketch.tr(sketch.titleScreenMenuItems[0].text));
        assertEquals("Som LIGADO", sketch.tr(sketch.settingsMenuItems[2].text));
        // The choice is also written to settings.json under "language".
        assertEquals("pt-BR", PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile()).getString("language"));

        // With the display locale set to pt-PT, the list reopens on page 1 and the Left arrow goes
        // to page 0. Device language then stores the preference "system" and resolves the code
        // from the locale to pt-PT.
        Locale.setDefault(Locale.Category.DISPLAY, new Locale("pt", "PT"));
        clickItem(sketch.settingsMenuItems[15]);
        waitFor("the language list", () -> sketch.currentScreen == n0rad.GameScreen.LANGUAGE, 10);
        assertEquals(1, sketch.languagePage);
        type((char) PApplet.CODED, PApplet.LEFT);
        assertEquals(0, sketch.languagePage);
        clickItem(sketch.languageMenuItems[0]);
        waitFor("settings again", () -> sketch.currentScreen == n0rad.GameScreen.SETTINGS, 10);
        assertEquals("system", sketch.languagePreference);
        assertEquals("pt-PT", sketch.languageCode);

        clickItem(sketch.settingsMenuItems[15]);
        waitFor("the language list", () -> sketch.currentScreen == n0rad.GameScreen.LANGUAGE, 10);
        // English sits right after the device entry on page 0, and choosing it turns the
        // translations back.
        assertEquals("English", sketch.languageMenuItems[1].text);
        clickItem(sketch.languageMenuItems[1]);
        waitFor("settings again", () -> sketch.currentScreen == n0rad.GameScreen.SETTINGS, 10);
        assertEquals("en", sketch.languageCode);
        assertEquals("PLAY", sketch.tr(sketch.titleScreenMenuItems[0].text));

        // Esc and BACK both leave the list for settings without choosing a language.
        clickItem(sketch.settingsMenuItems[15]);
        type(PApplet.ESC, PApplet.ESC);
        waitFor("settings after Esc", () -> sketch.currentScreen == n0rad.GameScreen.SETTINGS, 10);
        clickItem(sketch.settingsMenuItems[15]);
        clickItem(sketch.languageMenuItems[sketch.languageMenuItems.length - 1]);
        waitFor("settings after BACK", () -> sketch.currentScreen == n0rad.GameScreen.SETTINGS, 10);
    }

    @Test
    void howToPlayReturnsOnAClick() throws Exception {
        open(3, n0rad.GameScreen.HOWTOPLAY);
        frames(5);
        // A click anywhere, here the centre, dismisses the screen.
        click(sketch.width / 2, sketch.height / 2);
        waitForTitle();
    }

    @Test
    void attributionsScrollAndReturnOnAClick() throws Exception {
        open(4, n0rad.GameScreen.ATTRIBUTIONS);
        // The offset must change within ten frames, so the credits scroll without any input.
        float before = sketch.attribsYoffset;
        frames(10);
        assertNotEquals(before, sketch.attribsYoffset);
        click(sketch.width / 2, sketch.height / 2);
        waitForTitle();
    }

    @Test
    void achievementsShowProgressAndReturnOnBackOrEsc() throws Exception {
        open(6, n0rad.GameScreen.ACHIEVEMENTS);
        // 42 is the animals value from the start settings.
        assertEquals(42, sketch.achievementValue(2));
        assertEquals(8, sketch.achievementNames.length);
        // The click at 91.5% of the height is the BACK route; Esc is the second route.
        click(sketch.width / 2, (int) (sketch.height * 0.915f));
        waitForTitle();
        open(6, n0rad.GameScreen.ACHIEVEMENTS);
        type(PApplet.ESC, PApplet.ESC);
        waitForTitle();
    }
}
