package app.ui.settings;

import androidx.activity.compose.BackHandlerKt;
import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.semantics.SemanticsModifierKt;
import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.tv.material3.ClickableSurfaceDefaults;
import androidx.tv.material3.ClickableSurfaceShape;
import androidx.tv.material3.SurfaceKt;
import androidx.tv.material3.TextKt;

import dev.velrevel.tv.PlaybackState;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import m3u.Channel;

import u.x_2;

/**
 * Composables for the app shell. All of them read and write one shared PlaybackState, and every
 * page change goes through setScreen.
 */
public abstract class VelrevelAppKt {
    /**
     * Root screen. It routes by the current Screen, installs back handling, and lays the player
     * screen and the digit badge over the page.
     */
    public static final void VelrevelApp(final PlaybackState playbackState, Composer $composer, final int $changed) {
        int i = $changed;
        Intrinsics.checkNotNullParameter(playbackState, "state");
        Composer composer = $composer.startRestartGroup(1790108585);
        // Bits 1–2 of the flags say whether the caller already knows the state changed (4) or is
        // unchanged (2). Only when both are clear is the instance compared here.
        if (($changed & 6) == 0) {
            i = (composer.changedInstance(playbackState) ? 4 : 2) | $changed;
        }
        // The body is skipped only when the state is known unchanged and bit 0, which forces a
        // rerun, is clear. For example, flags 2 skip, while flags 3 or 4 run the body.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1790108585, i, -1, "dev.velrevel.tv.ui.VelrevelApp (VelrevelApp.kt:38)");
            }
            // Back is intercepted only off LIVE and WELCOME and only while not connecting. In
            // every other case the press goes on to the next handler.
            boolean visible = !playbackState.isConnecting() && playbackState.getScreen() != PlaybackState.Screen.LIVE && playbackState.getScreen() != PlaybackState.Screen.WELCOME;
            composer.P(-1852369447);
            // The back callback is rebuilt only when a different PlaybackState instance arrives.
            // Every other recomposition hands BackHandler the same lambda.
            boolean invalid = composer.changedInstance(playbackState);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new Function0() {
                    public final Object invoke() {
                        return VelrevelAppKt.VelrevelApp$lambda$3$lambda$2$lambda$1(playbackState);
                    }
                };
                composer.updateRememberedValue(remembered);
            }
            Function0 onBack = (Function0) remembered;
            composer.A();
            BackHandlerKt.BackHandler(visible, onBack, composer, 0, 0);
            Modifier.Companion companion = Modifier.Companion;
            Modifier boxModifier = BackgroundKt.d(SizeKt.e(companion, 0.0f, 1, null), VelrevelColors.INSTANCE.getBackgroundDeep(), null, 2, null);
            Alignment.Companion alignment = Alignment.Companion;
            MeasurePolicy boxMeasurePolicy = BoxKt.h(alignment.o(), false);
            int compoundKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materialized = ComposedModifierKt.e(composer, boxModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            Function0 factory = node.getConstructor();
            if (composer.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Composer updater = Updater.a(composer);
            Updater.b(updater, boxMeasurePolicy, node.getSetMeasurePolicy());
            Updater.b(updater, localMap, node.getSetResolvedCompositionLocals());
            Function2 setHash = node.getSetCompositeKeyHash();
            // The key hash is written to the node on first insert, or when it differs from the
            // stored one. This spares a write on every recomposition.
            if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), compoundKeyHash)) {
                updater.updateRememberedValue(compoundKeyHash);
                updater.apply(compoundKeyHash, setHash);
            }
            Updater.b(updater, materialized, node.getSetModifier());
            BoxScopeInstance boxScopeInstance = BoxScopeInstance.INSTANCE;
            // The branch order sets precedence. The welcome screen replaces everything, including
            // the top bar. The error screen shows only while not connecting, so a pending
            // connection hides an error.
            if (playbackState.getScreen() == PlaybackState.Screen.WELCOME) {
                composer.P(1935459429);
                // Masking with 0xe passes on only the state's change bits 1–3 and drops the
                // forced-rerun bit 0, so the child can still skip. For example, i = 5 becomes 4.
                WelcomeScreen.showWelcomeScreen(playbackState, composer, i & 0xe);
                composer.A();
            } else if (playbackState.getErrorState() != PlaybackState.ErrorKind.NONE && !playbackState.isConnecting()) {
                composer.P(1935462659);
                ErrorScreenKt.ErrorScreen(playbackState, composer, i & 0xe);
                composer.A();
            } else {
                composer.P(1935464286);
                Modifier columnModifier = SizeKt.e(companion, 0.0f, 1, null);
                MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.d(), alignment.k(), composer, 0);
                int columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
                CompositionLocalMap columnLocalMap = composer.getCurrentCompositionLocalMap();
                Modifier columnMaterialized = ComposedModifierKt.e(composer, columnModifier);
                Function0 columnFactory = node.getConstructor();
                if (composer.getApplier() == null) {
                    ComposablesKt.invalidApplier();
                }
                composer.startReusableNode();
                if (composer.getInserting()) {
                    composer.createNode(columnFactory);
                } else {
                    composer.useNode();
                }
                Composer columnUpdater = Updater.a(composer);
                Updater.b(columnUpdater, columnMeasurePolicy, node.getSetMeasurePolicy());
                Updater.b(columnUpdater, columnLocalMap, node.getSetResolvedCompositionLocals());
                Function2 columnSetHash = node.getSetCompositeKeyHash();
                if (columnUpdater.getInserting() || !Intrinsics.areEqual(columnUpdater.rememberedValue(), columnKeyHash)) {
                    columnUpdater.updateRememberedValue(columnKeyHash);
                    columnUpdater.apply(columnKeyHash, columnSetHash);
                }
                Updater.b(columnUpdater, columnMaterialized, node.getSetModifier());
                ColumnScopeInstance columnScopeInstance = ColumnScopeInstance.INSTANCE;
                int stateFlags = i & 0xe;
                TopBar(playbackState, composer, stateFlags);
                // Only LIVE, SETTINGS and ADVANCED draw content below the top bar.
                PlaybackState.Screen screen = playbackState.getScreen();
                switch (screen) {
                    case LIVE:
                        composer.P(-7542303);
                        LiveScreenKt.LiveScreen(playbackState, composer, stateFlags);
                        composer.A();
                        break;
                    case SETTINGS:
                        composer.P(-7540187);
                        SettingsScreen.SettingsScreen(playbackState, composer, stateFlags);
                        composer.A();
                        break;
                    case ADVANCED:
                        composer.P(-7537947);
                        AdvancedScreenKt.AdvancedScreen(playbackState, composer, stateFlags);
                        composer.A();
                        break;
                    // WELCOME is handled before the column is built, so this case draws nothing.
                    case WELCOME:
                        composer.P(-7535756);
                        composer.A();
                        break;
                    // A Screen value without its own case ends composition with an exception, so
                    // each new screen needs a case here.
                    default:
                        composer.P(-7544139);
                        composer.A();
                        throw new NoWhenBranchMatchedException();
                }
                composer.endNode();
                composer.A();
            }
            // The player screen and the digit badge come after the page in the box, so they draw
            // over it. The badge comes last and sits on top of everything.
            composer.P(1935477269);
            // This runs whatever page was chosen above, the welcome and error screens included.
            if (playbackState.isConnecting()) {
                PlayerScreen.playerScreen(playbackState, composer, i & 0xe);
            }
            composer.A();
            composer.P(1935479742);
            // An empty string hides the badge. Any non-empty value shows it, even one that is not
            // a number.
            if (playbackState.getActiveUrl().length() > 0) {
                DigitBadge(playbackState, composer, i & 0xe);
            }
            composer.A();
            composer.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        // The registered lambda lets the runtime rerun just this function, with the same
        // arguments, when state it read changes.
        ScopeUpdateScope endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2() {
                public final Object invoke(Object obj, Object obj2) {
                    return VelrevelAppKt.VelrevelApp$lambda$7(playbackState, $changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    // Back leaves the advanced page for the settings, any other page for the live screen.
    private static final Unit VelrevelApp$lambda$3$lambda$2$lambda$1(PlaybackState $state) {
        PlaybackState playbackState = $state;
        playbackState.setScreen(playbackState.getScreen() == PlaybackState.Screen.ADVANCED ? PlaybackState.Screen.SETTINGS : PlaybackState.Screen.LIVE);
        return Unit.INSTANCE;
    }

    private static final Unit VelrevelApp$lambda$7(PlaybackState $state, int $changed, Composer $composer, int i) {
        // Bit 0 is set so the rerun never skips. With $changed 2 the flags become 3, and 3 & 3 is
        // not 2.
        VelrevelApp($state, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    /**
     * Shows the typed digits and the name of the channel at that position. When no channel
     * matches, it shows "kein Sender" in the error colour.
     */
    private static final void DigitBadge(final PlaybackState playbackState, Composer $composer, final int $changed) {
        int i = $changed;
        Composer composer = $composer.startRestartGroup(1625551698);
        if (($changed & 6) == 0) {
            i = (composer.changedInstance(playbackState) ? 4 : 2) | $changed;
        }
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1625551698, i, -1, "dev.velrevel.tv.ui.DigitBadge (VelrevelApp.kt:76)");
            }
            // The typed digits pick a channel by its 1-based position.
            Integer number = StringsKt.toIntOrNull(playbackState.getActiveUrl());
            Channel channel;
            // toIntOrNull gives null for non-digits or for values past the Int range. getOrNull
            // gives null for 0, for negatives or for a position past the list. For example, "3"
            // picks index 2 and "0" picks nothing.
            if (number != null) {
                int intValue = number.intValue();
                channel = (Channel) CollectionsKt.getOrNull(playbackState.getSourceChannels(), intValue - 1);
            } else {
                channel = null;
            }
            Modifier.Companion companion = Modifier.Companion;
            Modifier outerModifier = SizeKt.e(PaddingKt.l(companion, 0.0f, Dp.f(60), Dp.f(48), 0.0f, 9, null), 0.0f, 1, null);
            Alignment.Companion alignment = Alignment.Companion;
            Modifier badgeModifier = ClipKt.clip(SizeKt.t(outerModifier, alignment.n(), false, 2, null), RoundedCornerShapeKt.c(Dp.f(14)));
            VelrevelColors velrevelColors = VelrevelColors.INSTANCE;
            Modifier paddedModifier = PaddingKt.i(BackgroundKt.d(badgeModifier, velrevelColors.getPrimaryAccent(), null, 2, null), Dp.f(22), Dp.f(14));
            Alignment.Horizontal horizontalAlignment = alignment.j();
            MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.d(), horizontalAlignment, composer, 48);
            int compoundKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materialized = ComposedModifierKt.e(composer, paddedModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            Function0 factory = node.getConstructor();
            if (composer.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Composer updater = Updater.a(composer);
            Updater.b(updater, columnMeasurePolicy, node.getSetMeasurePolicy());
            Updater.b(updater, localMap, node.getSetResolvedCompositionLocals());
            Function2 setHash = node.getSetCompositeKeyHash();
            if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), compoundKeyHash)) {
                updater.updateRememberedValue(compoundKeyHash);
                updater.apply(compoundKeyHash, setHash);
            }
            Updater.b(updater, materialized, node.getSetModifier());
            ColumnScopeInstance columnScopeInstance = ColumnScopeInstance.INSTANCE;
            // The typed text is shown as entered, so leading zeros stay visible even though "007"
            // selects the seventh channel.
            String activeUrl = playbackState.getActiveUrl();
            TextKt.a(activeUrl, null, velrevelColors.getTextLight(), TextUnitKt.getSp(34), null, FontWeight.Companion.b(), AppFonts.getDefaultFontFamily(), TextUnitKt.getSp(2), null, null, 0L, 0, false, 0, 0, null, null, composer, 14355840, 0, 130834);
            String text;
            // A channel without a name still reads "kein Sender", but in the muted colour. The
            // colour tests the channel, not its name, so only a missing channel turns red.
            if (channel == null || (text = channel.getName()) == null) {
                text = "kein Sender";
            }
            long color = channel != null ? velrevelColors.getTextMuted() : velrevelColors.getErrorRed();
            TextKt.a(text, null, color, TextUnitKt.getSp(13), null, null, AppFonts.getDefaultFontFamily(), 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1575936, 0, 130994);
            composer.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2() {
                public final Object invoke(Object obj, Object obj2) {
                    return VelrevelAppKt.DigitBadge$lambda$3(playbackState, $changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    private static final Unit DigitBadge$lambda$3(PlaybackState $state, int $changed, Composer $composer, int i) {
        // Same forced rerun as in VelrevelApp: bit 0 set means no skip.
        DigitBadge($state, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    /**
     * Round button that runs the given callback on click. Whether the button can skip depends on
     * the callback's identity.
     */
    private static final void GearButton(final Function0 onChangeListener, Composer $composer, final int $changed) {
        int i = $changed;
        Composer composer = $composer.startRestartGroup(506548253);
        if (($changed & 6) == 0) {
            i = (composer.changedInstance(onChangeListener) ? 4 : 2) | $changed;
        }
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(506548253, i, -1, "dev.velrevel.tv.ui.GearButton (VelrevelApp.kt:174)");
            }
            Modifier.Companion companion = Modifier.Companion;
            composer.P(-1092221988);
            Object remembered = composer.rememberedValue();
            // The semantics block captures nothing, so it is remembered once with no key and never
            // rebuilt.
            if (remembered == Composer.Companion.getEmpty()) {
                remembered = new Function1() {
                    public final Object invoke(Object obj) {
                        return VelrevelAppKt.GearButton$lambda$9$lambda$8((SemanticsPropertyReceiver) obj);
                    }
                };
                composer.updateRememberedValue(remembered);
            }
            Function1 semanticsBlock = (Function1) remembered;
            composer.A();
            Modifier modifierSemantics = SemanticsModifierKt.semantics$default(companion, false, semanticsBlock, 1, null);
            ClickableSurfaceDefaults surfaceDefaults = ClickableSurfaceDefaults.INSTANCE;
            int stable = ClickableSurfaceDefaults.$stable;
            ClickableSurfaceShape shape = surfaceDefaults.shape(RoundedCornerShapeKt.getCircleShape(), null, null, null, null, composer, stable << 15, 30);
            VelrevelColors velrevelColors = VelrevelColors.INSTANCE;
            SurfaceKt.a(onChangeListener, modifierSemantics, null, false, 0.0f, shape, surfaceDefaults.c(velrevelColors.getPrimaryAccent(), velrevelColors.getTextMuted(), velrevelColors.getHighlight(), velrevelColors.getShadow(), 0L, 0L, 0L, 0L, composer, (stable << 24) | 0xdb6, 240), null, null, null, null, ComposableSingletons$VelrevelAppKt.INSTANCE.getGearContent(), composer, i & 0xe, 48, 1948);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2() {
                public final Object invoke(Object obj, Object obj2) {
                    return VelrevelAppKt.GearButton$lambda$10(onChangeListener, $changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    private static final Unit GearButton$lambda$9$lambda$8(SemanticsPropertyReceiver $this$semantics) {
        Intrinsics.checkNotNullParameter($this$semantics, "$this$semantics");
        // The gear shows only an icon, so this label gives accessibility services something to
        // announce.
        SemanticsPropertiesKt.setContentDescription($this$semantics, "Einstellungen");
        return Unit.INSTANCE;
    }

    private static final Unit GearButton$lambda$10(Function0 $onClick, int $changed, Composer $composer, int i) {
        // Same forced rerun as in VelrevelApp.
        GearButton($onClick, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    /**
     * Title on the left, then a flexible gap. After that come the pending query and the update
     * chip, each only when its value is non-null, and the gear is always last.
     */
    private static final void TopBar(final PlaybackState playbackState, Composer $composer, final int $changed) {
        int i = $changed;
        Composer composer = $composer.startRestartGroup(5342026);
        if (($changed & 6) == 0) {
            i = (composer.changedInstance(playbackState) ? 4 : 2) | $changed;
        }
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(5342026, i, -1, "dev.velrevel.tv.ui.TopBar (VelrevelApp.kt:107)");
            }
            Modifier.Companion companion = Modifier.Companion;
            Modifier rowModifier = PaddingKt.i(companion, Dp.f(40), Dp.f(18));
            Alignment.Companion alignment = Alignment.Companion;
            Alignment.Vertical verticalAlignment = alignment.i();
            Arrangement arrangement = Arrangement.INSTANCE;
            MeasurePolicy rowMeasurePolicy = RowKt.rowMeasurePolicy(arrangement.c(), verticalAlignment, composer, 48);
            int compoundKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materialized = ComposedModifierKt.e(composer, rowModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            Function0 factory = node.getConstructor();
            if (composer.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Composer updater = Updater.a(composer);
            Updater.b(updater, rowMeasurePolicy, node.getSetMeasurePolicy());
            Updater.b(updater, localMap, node.getSetResolvedCompositionLocals());
            Function2 setHash = node.getSetCompositeKeyHash();
            if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), compoundKeyHash)) {
                updater.updateRememberedValue(compoundKeyHash);
                updater.apply(compoundKeyHash, setHash);
            }
            Updater.b(updater, materialized, node.getSetModifier());
            RowScopeInstance rowScopeInstance = RowScopeInstance.INSTANCE;
            VelrevelColors velrevelColors = VelrevelColors.INSTANCE;
            TextKt.a("VELREVEL", null, velrevelColors.getTextLight(), TextUnitKt.getSp(15), null, FontWeight.Companion.b(), AppFonts.getAlternateFontFamily(), TextUnitKt.getSp(4), null, null, 0L, 0, false, 0, 0, null, null, composer, 14355846, 0, 130834);
            SpacerKt.Spacer(x_2.a(rowScopeInstance, companion, 1.0f, false, 2, null), composer, 0);
            // Any non-null query, even an empty one, shows the dot and the text.
            String pendingQuery = playbackState.getPendingQuery();
            composer.P(1089200283);
            if (pendingQuery != null) {
                MeasurePolicy queryMeasurePolicy = RowKt.rowMeasurePolicy(arrangement.c(), alignment.i(), composer, 48);
                int queryKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
                CompositionLocalMap queryLocalMap = composer.getCurrentCompositionLocalMap();
                Modifier queryMaterialized = ComposedModifierKt.e(composer, companion);
                Function0 queryFactory = node.getConstructor();
                if (composer.getApplier() == null) {
                    ComposablesKt.invalidApplier();
                }
                composer.startReusableNode();
                if (composer.getInserting()) {
                    composer.createNode(queryFactory);
                } else {
                    composer.useNode();
                }
                Composer queryUpdater = Updater.a(composer);
                Updater.b(queryUpdater, queryMeasurePolicy, node.getSetMeasurePolicy());
                Updater.b(queryUpdater, queryLocalMap, node.getSetResolvedCompositionLocals());
                Function2 querySetHash = node.getSetCompositeKeyHash();
                if (queryUpdater.getInserting() || !Intrinsics.areEqual(queryUpdater.rememberedValue(), queryKeyHash)) {
                    queryUpdater.updateRememberedValue(queryKeyHash);
                    queryUpdater.apply(queryKeyHash, querySetHash);
                }
                Updater.b(queryUpdater, queryMaterialized, node.getSetModifier());
                BoxKt.Box(BackgroundKt.d(ClipKt.clip(SizeKt.m(companion, Dp.f(7)), RoundedCornerShapeKt.getCircleShape()), velrevelColors.getHighlight(), null, 2, null), composer, 0);
                SpacerKt.Spacer(SizeKt.p(companion, Dp.f(8)), composer, 6);
                TextKt.a(pendingQuery, null, velrevelColors.getTextMuted(), TextUnitKt.getSp(13), null, null, AppFonts.getDefaultFontFamily(), 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1576320, 0, 130994);
                composer.endNode();
                SpacerKt.Spacer(SizeKt.p(companion, Dp.f(18)), composer, 6);
            }
            composer.A();
            String playerUpdateAvailable = playbackState.getPlayerUpdateAvailable();
            composer.P(1089216672);
            // A non-null value shows the chip, and its text is appended to "Update " in the label.
            if (playerUpdateAvailable != null) {
                composer.P(1389002842);
                boolean invalid = composer.changedInstance(playbackState);
                Object remembered = composer.rememberedValue();
                if (invalid || remembered == Composer.Companion.getEmpty()) {
                    remembered = new Function0() {
                        public final Object invoke() {
                            return VelrevelAppKt.TopBar$lambda$13$lambda$10$lambda$9(playbackState);
                        }
                    };
                    composer.updateRememberedValue(remembered);
                }
                Function0 openSettings = (Function0) remembered;
                composer.A();
                UpdateChip(playerUpdateAvailable, openSettings, composer, 0);
                SpacerKt.Spacer(SizeKt.p(companion, Dp.f(10)), composer, 6);
            }
            composer.A();
            composer.P(1089221919);
            // Like the back callback, this is rebuilt only for a new PlaybackState instance.
            boolean gearInvalid = composer.changedInstance(playbackState);
            Object gearRemembered = composer.rememberedValue();
            if (gearInvalid || gearRemembered == Composer.Companion.getEmpty()) {
                gearRemembered = new Function0() {
                    public final Object invoke() {
                        return VelrevelAppKt.TopBar$lambda$13$lambda$12$lambda$11(playbackState);
                    }
                };
                composer.updateRememberedValue(gearRemembered);
            }
            Function0 toggleSettings = (Function0) gearRemembered;
            composer.A();
            GearButton(toggleSettings, composer, 0);
            composer.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2() {
                public final Object invoke(Object obj, Object obj2) {
                    return VelrevelAppKt.TopBar$lambda$14(playbackState, $changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    /**
     * The update chip always opens SETTINGS, unlike the gear, which toggles.
     */
    private static final Unit TopBar$lambda$13$lambda$10$lambda$9(PlaybackState $state) {
        $state.setScreen(PlaybackState.Screen.SETTINGS);
        return Unit.INSTANCE;
    }

    // The gear switches between the live screen and the settings.
    private static final Unit TopBar$lambda$13$lambda$12$lambda$11(PlaybackState $state) {
        PlaybackState.Screen screen = $state.getScreen();
        PlaybackState.Screen live = PlaybackState.Screen.LIVE;
        // From ADVANCED the gear returns to LIVE, whereas back from ADVANCED goes to SETTINGS.
        $state.setScreen(screen == live ? PlaybackState.Screen.SETTINGS : live);
        return Unit.INSTANCE;
    }

    private static final Unit TopBar$lambda$14(PlaybackState $state, int $changed, Composer $composer, int i) {
        // Same forced rerun as in VelrevelApp.
        TopBar($state, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    /**
     * Button labelled "Update " followed by the given text, which runs the callback on click.
     */
    private static final void UpdateChip(final String liveMatchesText, final Function0 onChangeListener, Composer $composer, final int $changed) {
        int i = $changed;
        Composer composer = $composer.startRestartGroup(1536134880);
        if (($changed & 6) == 0) {
            // The text is checked with changed, which compares by equality, so an equal new string
            // keeps the body skippable. Callbacks use changedInstance, which compares identity.
            i = (composer.changed(liveMatchesText) ? 4 : 2) | $changed;
        }
        // The second parameter's flags sit three bits higher: 16 means unchanged and 32 means
        // changed.
        if (($changed & 48) == 0) {
            if (composer.changedInstance(onChangeListener)) {
                i |= 32;
            } else {
                i |= 16;
            }
        }
        // Mask 19 covers bit 0 and the unchanged bits of both parameters. A result of 18 (2 + 16)
        // means both are known unchanged with no forced rerun, the only case that skips.
        if ((i & 19) == 18 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1536134880, i, -1, "dev.velrevel.tv.ui.UpdateChip (VelrevelApp.kt:151)");
            }
            ClickableSurfaceDefaults surfaceDefaults = ClickableSurfaceDefaults.INSTANCE;
            int stable = ClickableSurfaceDefaults.$stable;
            ClickableSurfaceShape shape = surfaceDefaults.shape(RoundedCornerShapeKt.c(Dp.f(999)), null, null, null, null, composer, stable << 15, 30);
            VelrevelColors velrevelColors = VelrevelColors.INSTANCE;
            // The callback's flags are shifted down three bits into Surface's first-parameter
            // slot. For example, i = 34 gives 34 >> 3 = 4, and 4 & 0xe = 4, meaning "changed".
            SurfaceKt.a(onChangeListener, null, null, false, 0.0f, shape, surfaceDefaults.c(velrevelColors.getTransparentTint(), velrevelColors.getHighlight(), velrevelColors.getHighlight(), velrevelColors.getShadow(), 0L, 0L, 0L, 0L, composer, (stable << 24) | 0xdb6, 240), null, null, null, null, ComposableLambdaKt.e(-1448075679, true, new Function3() {
                public final Object invoke(Object obj, Object obj2, Object obj3) {
                    return VelrevelAppKt.UpdateChip$lambda$3(liveMatchesText, (BoxScope) obj, (Composer) obj2, ((Number) obj3).intValue());
                }
            }, composer, 54), composer, (i >> 3) & 0xe, 48, 1950);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new Function2() {
                public final Object invoke(Object obj, Object obj2) {
                    return VelrevelAppKt.UpdateChip$lambda$4(liveMatchesText, onChangeListener, $changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    private static final Unit UpdateChip$lambda$3(String $liveMatchesText, BoxScope $this$Surface, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter($this$Surface, "$this$Surface");
        if (($changed & 17) == 16 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1448075679, $changed, -1, "dev.velrevel.tv.ui.UpdateChip.<anonymous> (VelrevelApp.kt:162)");
            }
            TextKt.a("Update " + $liveMatchesText, PaddingKt.i(Modifier.Companion, Dp.f(14), Dp.f(8)), 0L, TextUnitKt.getSp(13), null, FontWeight.Companion.b(), AppFonts.getDefaultFontFamily(), 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 1772592, 0, 130964);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    private static final Unit UpdateChip$lambda$4(String $liveMatchesText, Function0 $onClick, int $changed, Composer $composer, int i) {
        // Same forced rerun as in VelrevelApp.
        UpdateChip($liveMatchesText, $onClick, $composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }
}
