/*
 * Exercises, under Robolectric, expectations on version comparison, two locale-driven text
 * lookups, the VIP lock check and the screen helpers' rectangle and time maths. The text lookups
 * depend on the JVM default locale, which is shared by every test in the JVM, so each test sets it
 * before asserting and the class puts the captured value back after each test. Caches are filled
 * by writing to the managers' fields directly, so no config files are read.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.VipFilterManager;
import app.config.FileUtils;
import app.delta.DeltaAdapter;
import app.delta.DeltaManager;
import app.feature.FeatureProductManager;
import app.render.util.Rect4f;

import app.util.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nice.mob.soft.bean.VIPFilterBean;
import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Music;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the data layer rests on: version order, the locale fallbacks of the store and the
 * catalogues, the VIP lock, and the helpers' fitted rectangles and duration text.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Captured when JUnit builds the instance, which it does afresh for each test method, so it
     * holds the locale from before that test's changes.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this, a locale such as zh-HK set by one test would leak into later tests in the
        // same JVM.
        Locale.setDefault(locale);
    }

    @Test
    public void isNewerVersionComparesNumericParts() {
        // Parts compare as numbers: 10 beats 9 although "10" sorts before "9" as text.
        assertTrue(FileUtils.isNewerVersion("1.2.10", "1.2.9", false));
        assertFalse(FileUtils.isNewerVersion("1.2.9", "1.2.10", false));
        // A version with an extra part is newer than its prefix.
        assertTrue(FileUtils.isNewerVersion("1.2.1", "1.2", false));
        assertFalse(FileUtils.isNewerVersion("1.2", "1.2.1", false));
        assertFalse(FileUtils.isNewerVersion("1.2", "1.2", false));
        // Equal versions count as newer only when the third argument is true.
        assertTrue(FileUtils.isNewerVersion("1.2", "1.2", true));
        // An empty version is not newer even with that flag set.
        assertFalse(FileUtils.isNewerVersion("", "1.0", true));
    }

    @Test
    public void storeTextsFallBackByLanguageThenToTheKey() throws Exception {
        FeatureProductManager manager = new FeatureProductManager();
        // Blocks are keyed by "Base" or a language-region tag, and only Base carries only_base.
        manager.configCache.put("Base", new JSONObject("{\"title\":\"base\",\"only_base\":\"b\"}"));
        manager.configCache.put("zh-CN", new JSONObject("{\"title\":\"cn\"}"));
        manager.configCache.put("zh-TW", new JSONObject("{\"title\":\"tw\"}"));

        Locale.setDefault(new Locale("zh", "HK"));
        // Hong Kong Chinese is expected to read the zh-TW block.
        assertEquals("tw", manager.getLocalizedString("title"));
        // a language that has a block does not fall back to Base
        assertEquals("only_base", manager.getLocalizedString("only_base"));
        Locale.setDefault(new Locale("zh"));
        // Chinese with no region reads the zh-CN block.
        assertEquals("cn", manager.getLocalizedString("title"));
        Locale.setDefault(Locale.FRANCE);
        // French has no block, so Base answers; a key that Base also lacks comes back as the key
        // itself.
        assertEquals("base", manager.getLocalizedString("title"));
        assertEquals("missing", manager.getLocalizedString("missing"));
    }

    @Test
    public void catalogueTextsUseTheLocaleTagAndFallBackToTheKey() {
        DeltaManager manager = new DeltaManager(RuntimeEnvironment.getApplication());
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // Simplified Chinese maps to zh-Hans, Hong Kong Chinese to zh-Hant, and Japanese to Base.
        assertEquals("zh-Hans", manager.getLocaleTag());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh-Hant", manager.getLocaleTag());
        Locale.setDefault(Locale.JAPAN);
        assertEquals("Base", manager.getLocaleTag());

        HashMap<String, String> base = new HashMap<>();
        base.put("retro", "Retro");
        base.put("empty", "");
        manager.localizedTexts.put("Base", base);
        assertEquals("Retro", manager.getLocalizedText("Base", "retro"));
        // An empty value counts as missing, so the key is returned.
        assertEquals("empty", manager.getLocalizedText("Base", "empty"));
        // A tag with no loaded map returns the key, not the Base text.
        assertEquals("retro", manager.getLocalizedText("zh-Hans", "retro"));
    }

    @Test
    public void aCatalogueItemWithBracketsInItsTextIsOneItem() {
        DeltaAdapter adapter = DeltaFactory.instance().mMusicDeltaManager.adapter;
        // A lone object rather than an array still yields a list, and the brackets inside its
        // string value must not be read as array syntax.
        List<Music> items = adapter.fromJson("{\"name\":\"Sunset [Remix]\"}", Music.class);
        assertEquals(1, items.size());
        assertEquals("Sunset [Remix]", items.get(0).getName());
        // Leading whitespace before an array still parses as two items.
        assertEquals(2, adapter.fromJson(" [{\"name\":\"a\"},{\"name\":\"b\"}]", Music.class).size());
    }

    @Test
    public void onlyLockTypeOneIsVipLocked() {
        VipFilterManager manager = new VipFilterManager();
        manager.vipFilters.add(filter("Spooky", 1));
        manager.vipFilters.add(filter("Weird", 2));
        // Lock type 1 locks, type 2 does not, and an id absent from the list is unlocked.
        assertTrue(manager.isVipLocked("Spooky"));
        assertFalse(manager.isVipLocked("Weird"));
        assertFalse(manager.isVipLocked("Blur"));
    }

    @Test
    public void fitAndCropRectanglesKeepTheAspectCentred() {
        // A 1:1 box inside 1920x1080 is bounded by the height: width 1080, x = (1920 - 1080) / 2 =
        // 420.
        assertRect(420, 0, 1080, 1080, ScreenUtils.fitSize(1920, 1080, 1f));
        // A 16:9 box inside 1080x1920 is bounded by the width: height 1080 / (16 / 9) = 607.5, y =
        // (1920 - 607.5) / 2 = 656.25.
        assertRect(0, 656.25f, 1080, 607.5f, ScreenUtils.fitSize(1080, 1920, 16 / 9f));
        // Cropping 100x100 at (10, 20) to aspect 2 keeps the width, halves the height to 50 and
        // centres it: y = 20 + (100 - 50) / 2 = 45.
        assertRect(10, 45, 100, 50, ScreenUtils.toRect(new Rect4f(10, 20, 100, 100), 2f));
        // Seconds become zero-padded minutes and seconds: 125 s is 2 min 5 s.
        assertEquals("02:05", ScreenUtils.formatTime(125));
        assertEquals("00:07", ScreenUtils.formatTime(7));
    }

    private static VIPFilterBean filter(String id, int lockType) {
        VIPFilterBean bean = new VIPFilterBean();
        bean.setId(id);
        bean.setLockType(lockType);
        return bean;
    }

    /**
     * The 0.01 tolerance absorbs float rounding in values such as 656.25.
     */
    private static void assertRect(float x, float y, float width, float height, Rect4f rect) {
        assertEquals(x, rect.x, 0.01f);
        assertEquals(y, rect.y, 0.01f);
        assertEquals(width, rect.width, 0.01f);
        assertEquals(height, rect.height, 0.01f);
    }
}
