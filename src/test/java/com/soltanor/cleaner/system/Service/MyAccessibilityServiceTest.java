/*
 * Tests MyAccessibilityService, the accessibility driver, by feeding it window-state events whose
 * source trees are built here, and by sending its control broadcasts. The package-private helpers
 * build node trees, wrap a tree as a window event of a package, register a Settings details
 * activity with its strings, set the driver's state and move the main-looper clock;
 * AdvancedBoosterServiceTest reuses several of them. ShadowSearchableNode makes text lookups work
 * on these detached trees. Each test starts from a service that setUp creates and connects, then
 * checks node clicks, global actions, the last broadcast and stopped services.
 */
package com.soltanor.cleaner.system.Service;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.soltanor.cleaner.system.Activity.WhiteListActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The accessibility driver, with the Settings app's windows played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAccessibilityServiceTest.ShadowSearchableNode.class)
public class MyAccessibilityServiceTest {
    /**
     * Package and class names given to the events and nodes, so that the windows look like
     * Settings screens made of buttons, texts and layouts.
     */
    static final String SETTINGS = "com.android.settings";
    static final String BUTTON = "android.widget.Button";
    static final String TEXT = "android.widget.TextView";
    static final String LAYOUT = "android.widget.LinearLayout";

    /**
     * Robolectric answers node lookups only over a live window connection; this searches the
     * node's own tree for the text, ignoring case, as Android does.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowSearchableNode extends ShadowAccessibilityNodeInfo {
        /**
         * The real node that this shadow belongs to, injected by Robolectric. The search starts
         * from it.
         */
        @RealObject
        private AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // The query is lowercased once with Locale.ROOT and each node's text the same way, so
            // "force stop" matches "Force stop" whatever the default locale's case rules.
            collect(real, text.toLowerCase(Locale.ROOT), found);
            return found;
        }

        /**
         * Depth-first, with each node visited before its children, so matches come out in tree
         * order. The start node itself can match, a substring is enough, and nodes without text
         * are skipped.
         */
        private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
            if (node.getText() != null && node.getText().toString().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                collect(node.getChild(i), text, found);
            }
        }
    }

    private MyAccessibilityService service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Settings app: its app-details screen, and its strings given as name, value pairs. */
    static void installSettings(final String... strings) {
        ComponentName details = new ComponentName(SETTINGS, SETTINGS + ".applications.InstalledAppDetails");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        pm.addIntentFilterForActivity(details, filter);
        // The strings are name, value pairs. getIdentifier returns a name's index plus one, and
        // getString reads that index. For ("force_stop", "Force stop"), "force_stop" is at index
        // 0, so its id is 1 and strings[1] is "Force stop". An unknown name gives id 0.
        ShadowPackageManager.resources.put(SETTINGS, new Resources(new AssetManager(), null, null) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return Arrays.asList(strings).indexOf(name) + 1;
            }

            @Override
            public String getString(int id) {
                return strings[id];
            }
        });
    }

    static AccessibilityNodeInfo node(String className, String text, AccessibilityNodeInfo... children) {
        // obtain gives a fresh node. Children are linked through the shadow so that getChild and
        // getChildCount, which the search walks, see them.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    /** A window event of the package, with the window's tree as source. */
    static AccessibilityEvent window(String pkg, AccessibilityNodeInfo source, String... texts) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Window");
        event.getText().addAll(Arrays.asList(texts));
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    static void idleFor(long millis) {
        // Runs the main-looper tasks due within the given time while moving the paused clock. With
        // 0 only the tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void state(String state) {
        // The driver takes its mode from the STATE extra. Idling lets its receiver run before the
        // next event is sent.
        app().sendBroadcast(new Intent("BROADCAST_CHANGE_STATE").putExtra("STATE", state));
        idleFor(0);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The action of the newest broadcast sent by the application. It fails if nothing has been
        // sent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyAccessibilityService.class);
        // setupService does not connect an accessibility service, so onServiceConnected is called
        // by hand before each test.
        service.onServiceConnected();
    }

    @Test
    public void forceStopStatePressesForceStopThenOkThenGoesBack() {
        installSettings("force_stop", "Force stop");
        state("FORCE_STOP");
        AccessibilityNodeInfo forceStop = node(BUTTON, "Force stop");

        service.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, node(TEXT, "Game"), forceStop)));
        // 900 ms is enough for the delayed Force stop click to run.
        idleFor(900);
        assertEquals(Collections.singletonList(ACTION_CLICK), shadowOf(forceStop).getPerformedActions());

        // The confirm dialog: its fourth text names the button pressed at once.
        AccessibilityNodeInfo ok = node(BUTTON, "OK");
        service.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, node(TEXT, "Force stop?"), ok),
                "Force stop?", "The app may misbehave.", "Cancel", "OK"));
        // OK is clicked while handling the event itself, with no idling, as the assertion comes
        // straight after it.
        assertEquals(Collections.singletonList(ACTION_CLICK), shadowOf(ok).getPerformedActions());
        idleFor(900);

        // Back on the details screen, the next pass leaves it and reports the app done.
        service.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, forceStop)));
        idleFor(1000);
        // The same forceStop node is passed again, and its click list still holds a single click.
        // The second visit leaves with one Back instead of pressing again.
        assertEquals(Collections.singletonList(ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        assertEquals(Collections.singletonList(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals("BROADCAST_ACCESSIBILITY", lastBroadcast());
    }

    @Test
    public void cleanCacheStatePressesStorageThenClearCache() {
        // Two pairs: "storage_settings" gets id 1 and maps to "Storage", and
        // "clear_cache_btn_text" gets id 3 and maps to strings[3], "Clear cache".
        installSettings("storage_settings", "Storage", "clear_cache_btn_text", "Clear cache");
        state("CLEAN_CACHE");
        // The Storage text sits inside a layout row. The click is expected on that row, not on the
        // text node.
        AccessibilityNodeInfo storageRow = node(LAYOUT, null, node(TEXT, "Storage"));
        AccessibilityNodeInfo clearCache = node(BUTTON, "Clear cache");

        service.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, storageRow, clearCache)));
        idleFor(1000);
        assertEquals(Collections.singletonList(ACTION_CLICK), shadowOf(storageRow).getPerformedActions());
        assertEquals(Collections.singletonList(ACTION_CLICK), shadowOf(clearCache).getPerformedActions());
        // Both buttons are pressed within 1000 ms, and two Backs leave the storage screen and then
        // the details screen.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals("BROADCAST_ACCESSIBILITY", lastBroadcast());
    }

    @Test
    public void windowsOutsideSettingsEndTheStepOrTheRun() {
        state("FORCE_STOP");
        // This app's own window and the system UI are left alone; another app's is left and
        // its step reported done.
        service.onAccessibilityEvent(window(app().getPackageName(), node(LAYOUT, null)));
        // Neither this app's window nor the system UI triggers a global action in FORCE_STOP.
        service.onAccessibilityEvent(window("com.android.systemui", node(LAYOUT, null)));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        service.onAccessibilityEvent(window("com.example.game", node(LAYOUT, null)));
        assertEquals(Collections.singletonList(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals("BROADCAST_ACCESSIBILITY", lastBroadcast());

        // Closing: Settings is left with Back; the next other window stops both walkers.
        state("CLOSE_SETTING");
        service.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null)));
        // The one Back from the other app's window plus the Back that leaves Settings makes two.
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
        service.onAccessibilityEvent(window(app().getPackageName(), node(LAYOUT, null)));
        // The stops are consumed in order, booster first and then the cache service.
        assertEquals(AdvancedBoosterService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AdvancedCacheService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backTapsGoBackTwiceAndMultiTapsAlsoOpenRecents() {
        app().sendBroadcast(new Intent("BROADCAST_BACK_TAP"));
        idleFor(0);
        // One back tap gives two Backs at once, with no delay needed.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        app().sendBroadcast(new Intent("BROADCAST_MULTI_BACK_TAP"));
        // 1200 ms lets the delayed part of the multi tap run, adding three Backs and then Recents
        // to the two earlier Backs.
        idleFor(1200);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK,
                GLOBAL_ACTION_BACK, GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
    }

    /** Below API 33 the receivers are exported: another app's back tap must not reach them. */
    @Test
    public void belowApi33OnlyThisAppDrivesTheService() throws Exception {
        // The service from setUp is destroyed first, so its receivers cannot answer the broadcasts
        // below.
        service.onDestroy();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 32 only while the service is created and connected, so its receivers are
        // registered on the below-33 path. The real value is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            service = Robolectric.setupService(MyAccessibilityService.class);
            service.onServiceConnected();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String other = WhiteListActivityTest.install("com.example.other", "Other");
        // The back tap comes from another package's context, and no global action may follow it.
        app().createPackageContext(other, 0).sendBroadcast(new Intent("BROADCAST_BACK_TAP"));
        idleFor(0);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        app().sendBroadcast(new Intent("BROADCAST_BACK_TAP"));
        idleFor(0);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }
}
