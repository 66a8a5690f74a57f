package app.ui.settings;

import A3.Intrinsics;

import E0.FontFamily;

import G.TextFieldColors;
import G.e_2;

import J.ComposablesKt;
import J.Composer;
import J.ComposerKt;
import J.CompositionLocalMap;
import J.MutableState;
import J.RecomposeScopeImplKt;
import J.ScopeUpdateScope;
import J.SnapshotStateKt;
import J.State;
import J.Updater;

import L0.Dp;
import L0.TextUnitKt;

import V.Alignment;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;

import dev.velrevel.tv.ChannelController;

import m3.Result;
import m3.Unit;

import q0.MeasurePolicy;

import s0.ComposeUiNode;

import u.Arrangement;
import u.ColumnKt;
import u.ColumnScopeInstance;
import u.RowKt;
import u.RowScopeInstance;
import u.SpacerKt;

import x2.TextKt;

import z0.TextStyle;

import z3.Function0;
import z3.Function1;
import z3.Function2;

import G3.StringsKt;

public abstract class AdvancedScreenKt {
    public static final void AdvancedScreen(final ChannelController channelController, Composer composer, final int changed) {
        int dirty = changed;
        // The controller is reported as "state" if it is null.
        Intrinsics.checkNotNullParameter(channelController, "state");
        // The same group key is used for the trace event below.
        Composer composer2 = composer.startRestartGroup(-545613813);
        // When the caller passes no change information for the controller (low three bits zero),
        // the composer compares it itself: 4 marks it changed, 2 marks it the same.
        if ((changed & 6) == 0) {
            dirty = (composer2.changed(channelController) ? 4 : 2) | changed;
        }
        // Skips the body only when bit 1 is set and bit 0 is clear, meaning the controller is
        // known unchanged, and the composer allows skipping. For example, changed = 0 with an
        // unchanged controller gives dirty = 2, and 2 & 3 = 2, so the screen is skipped.
        if ((dirty & 3) == 2 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-545613813, dirty, -1, "dev.velrevel.tv.ui.AdvancedScreen (AdvancedScreen.kt:25)");
            }
            composer2.P(-1299171503);
            // Remembered without a key, so the field starts from the source's server URL only on
            // first composition. Later changes in the source do not reach the field while the
            // screen stays composed.
            Object serverUrlValue = composer2.rememberedValue();
            Composer.Companion companion = Composer.Companion;
            if (serverUrlValue == companion.getEmpty()) {
                serverUrlValue = SnapshotStateKt.mutableStateOf$default(channelController.getSource().getServerUrl(), null, 2, null);
                composer2.updateRememberedValue(serverUrlValue);
            }
            final MutableState serverUrlState = (MutableState) serverUrlValue;
            composer2.A();
            composer2.P(-1299169455);
            Object epgUrlValue = composer2.rememberedValue();
            if (epgUrlValue == companion.getEmpty()) {
                // Same rule as the server URL: the source's EPG URL is read once, and after that
                // the field holds only what the user typed.
                epgUrlValue = SnapshotStateKt.mutableStateOf$default(channelController.getSource().getEpgUrl(), null, 2, null);
                composer2.updateRememberedValue(epgUrlValue);
            }
            final MutableState epgUrlState = (MutableState) epgUrlValue;
            composer2.A();
            composer2.P(-1299167296);
            Object statusValue = composer2.rememberedValue();
            if (statusValue == companion.getEmpty()) {
                // Starts empty, so no status line is shown until a load finishes.
                statusValue = SnapshotStateKt.mutableStateOf$default("", null, 2, null);
                composer2.updateRememberedValue(statusValue);
            }
            final MutableState statusState = (MutableState) statusValue;
            composer2.A();
            // Recomposes the screen each time the source's loading state emits. The progress text
            // below depends on this.
            State loadingState = SnapshotStateKt.collectAsState(channelController.getSource().getLoadingState(), null, composer2, 0, 1);
            e_2 textFieldDefaults = e_2.a;
            VelrevelColors colors = VelrevelColors.instance;
            long focusedTextColor = colors.getTextLight();
            long unfocusedTextColor = colors.getTextMuted();
            long focusedIndicatorColor = colors.getHighlight();
            long unfocusedIndicatorColor = colors.getBorderGray();
            long focusedLabelColor = colors.getHighlight();
            long unfocusedLabelColor = colors.getErrorRed();
            long cursorColor = colors.getHighlight();
            long focusedContainerColor = colors.getPrimaryAccent();
            long unfocusedContainerColor = colors.getPrimaryAccent();
            // Built on every composition and shared by both URL fields, so both fields always look
            // the same.
            TextFieldColors textFieldColors = textFieldDefaults.d(focusedTextColor, unfocusedTextColor, 0L, 0L,
                    focusedContainerColor, unfocusedContainerColor, 0L, 0L, cursorColor, 0L, null, focusedIndicatorColor,
                    unfocusedIndicatorColor, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, focusedLabelColor,
                    unfocusedLabelColor, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    composer2, 100884534, 432, 27648, 0, 3072, 2122311372, 4095);
            Modifier.Companion modifierCompanion = Modifier.Companion;
            Modifier modifierPadding = PaddingKt.i(SizeKt.fillMaxWidth$default(modifierCompanion, 0.0F, 1, null), Dp.f(40), Dp.f(20));
            Arrangement arrangement = Arrangement.INSTANCE;
            Arrangement.Vertical verticalArrangement = arrangement.d();
            Alignment.Companion alignment = Alignment.Companion;

            // Column node holding the whole screen
            MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, alignment.k(), composer2, 0);
            int currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer2, 0);
            CompositionLocalMap currentCompositionLocalMap = composer2.getCurrentCompositionLocalMap();
            Modifier modifierMaterialize = ComposedModifierKt.materialize(composer2, modifierPadding);
            ComposeUiNode.Companion companion4 = ComposeUiNode.Companion;
            Function0 constructor = companion4.getConstructor();
            // A node can only be created or reused when an applier is present.
            if (composer2.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composer2.startReusableNode();
            // The node is created on first insertion and reused on later recompositions.
            if (composer2.getInserting()) {
                composer2.createNode(constructor);
            } else {
                composer2.useNode();
            }
            Composer composerUpdater = Updater.a(composer2);
            Updater.b(composerUpdater, columnMeasurePolicy, companion4.getSetMeasurePolicy());
            Updater.b(composerUpdater, currentCompositionLocalMap, companion4.getSetCompositionLocalMap());
            Function2 setCompositeKeyHash = companion4.getSetCompositeKeyHash();
            // The key hash is written to the node only when the node is new or the hash has
            // changed.
            if (composerUpdater.getInserting() || !Intrinsics.areEqual(composerUpdater.rememberedValue(), Integer.valueOf(currentCompositeKeyHash))) {
                composerUpdater.updateRememberedValue(Integer.valueOf(currentCompositeKeyHash));
                composerUpdater.apply(Integer.valueOf(currentCompositeKeyHash), setCompositeKeyHash);
            }
            Updater.b(composerUpdater, modifierMaterialize, companion4.getSetModifier());
            ColumnScopeInstance columnScope = ColumnScopeInstance.INSTANCE;
            long titleColor = colors.getTextLight();
            FontFamily titleFontFamily = AppFontKt.getAppFontFamily();
            TextKt.a("Erweitert", null, titleColor, TextUnitKt.getSp(22), null, null, titleFontFamily, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer2, 1576326, 0, 130994);
            SpacerKt.Spacer(SizeKt.h(modifierCompanion, Dp.f(4)), composer2, 6);
            CharSequence baseUrl = channelController.getAuth().getBaseUrl();
            // An empty base URL is shown as "—". Otherwise the URL is appended after "Server: ".
            String description = "Eigene M3U-Quelle (ErsatzTV, Threadfin, Tunarr …) — optionales XMLTV-EPG. Server: "
                    + String.valueOf(baseUrl.length() == 0 ? "—" : baseUrl);
            long descriptionColor = colors.getErrorRed();
            FontFamily descriptionFontFamily = AppFontKt.getAppFontFamily();
            TextKt.a(description, null, descriptionColor, TextUnitKt.getSp(13), null, null, descriptionFontFamily, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer2, 1576320, 0, 130994);
            // Used both above the URL fields and above the button row, so the gaps match.
            float sectionSpacing = 18;
            SpacerKt.Spacer(SizeKt.h(modifierCompanion, Dp.f(sectionSpacing)), composer2, 6);
            String serverUrl = getServerUrl(serverUrlState);
            TextStyle textStyle = new TextStyle(0L, TextUnitKt.getSp(14), null, null, null, null, null, 0L, null, null,
                    null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777213, null);
            // Shared by both URL fields so they line up.
            float fieldWidth = 600;
            Modifier modifierWidth = SizeKt.p(modifierCompanion, Dp.f(fieldWidth));
            composer2.P(-1720714644);
            // Built once without keys. It captures only the remembered server URL state, and that
            // object stays the same across recompositions.
            Object onServerUrlChangeValue = composer2.rememberedValue();
            if (onServerUrlChangeValue == companion.getEmpty()) {
                onServerUrlChangeValue = new Function1() {
                    @Override
                    public final Object invoke(Object value) {
                        return AdvancedScreenKt.onServerUrlChanged(serverUrlState, (String) value);
                    }
                };
                composer2.updateRememberedValue(onServerUrlChangeValue);
            }
            Function1 onServerUrlChange = (Function1) onServerUrlChangeValue;
            composer2.A();
            TextFieldStyle textFieldStyle = TextFieldStyle.instance;
            SettingsTextFieldKt.SettingsTextField(serverUrl, onServerUrlChange, textFieldStyle.getLabel(), textFieldColors,
                    modifierWidth, textStyle, composer2, 221616, 0);
            SpacerKt.Spacer(SizeKt.h(modifierCompanion, Dp.f(12)), composer2, 6);
            String epgUrl = getEpgUrl(epgUrlState);
            TextStyle textStyle2 = new TextStyle(0L, TextUnitKt.getSp(14), null, null, null, null, null, 0L, null, null,
                    null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777213, null);
            Modifier modifierWidth2 = SizeKt.p(modifierCompanion, Dp.f(fieldWidth));
            composer2.P(-1720703956);
            Object onEpgUrlChangeValue = composer2.rememberedValue();
            if (onEpgUrlChangeValue == companion.getEmpty()) {
                onEpgUrlChangeValue = new Function1() {
                    @Override
                    public final Object invoke(Object value) {
                        return AdvancedScreenKt.onEpgUrlChanged(epgUrlState, (String) value);
                    }
                };
                composer2.updateRememberedValue(onEpgUrlChangeValue);
            }
            Function1 onEpgUrlChange = (Function1) onEpgUrlChangeValue;
            composer2.A();
            // The EPG field takes the supporting text as its label, while the server field uses
            // the main label.
            Function2 epgLabel = textFieldStyle.getSupporting();
            SettingsTextFieldKt.SettingsTextField(epgUrl, onEpgUrlChange, epgLabel, textFieldColors, modifierWidth2,
                    textStyle2, composer2, 221616, 0);
            SpacerKt.Spacer(SizeKt.h(modifierCompanion, Dp.f(sectionSpacing)), composer2, 6);

            // Row node holding the action buttons
            MeasurePolicy rowMeasurePolicy = RowKt.rowMeasurePolicy(arrangement.c(), alignment.l(), composer2, 0);
            int currentCompositeKeyHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer2, 0);
            CompositionLocalMap currentCompositionLocalMap2 = composer2.getCurrentCompositionLocalMap();
            Modifier modifierMaterialize2 = ComposedModifierKt.materialize(composer2, modifierCompanion);
            Function0 constructor2 = companion4.getConstructor();
            if (composer2.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composer2.startReusableNode();
            if (composer2.getInserting()) {
                composer2.createNode(constructor2);
            } else {
                composer2.useNode();
            }
            Composer composerUpdater2 = Updater.a(composer2);
            Updater.b(composerUpdater2, rowMeasurePolicy, companion4.getSetMeasurePolicy());
            Updater.b(composerUpdater2, currentCompositionLocalMap2, companion4.getSetCompositionLocalMap());
            Function2 setCompositeKeyHash2 = companion4.getSetCompositeKeyHash();
            // Same rule as for the column: the row node gets a new key hash only when it is new or
            // the hash changed.
            if (composerUpdater2.getInserting() || !Intrinsics.areEqual(composerUpdater2.rememberedValue(), Integer.valueOf(currentCompositeKeyHash2))) {
                composerUpdater2.updateRememberedValue(Integer.valueOf(currentCompositeKeyHash2));
                composerUpdater2.apply(Integer.valueOf(currentCompositeKeyHash2), setCompositeKeyHash2);
            }
            Updater.b(composerUpdater2, modifierMaterialize2, companion4.getSetModifier());
            RowScopeInstance rowScope = RowScopeInstance.INSTANCE;
            composer2.P(-982802194);
            boolean stateChanged = composer2.changed(channelController);
            Object onLoadClickValue = composer2.rememberedValue();
            // The controller is captured here, so the callback is rebuilt whenever the composer
            // reports the controller changed. Otherwise the cached callback would keep the old
            // controller.
            if (stateChanged || onLoadClickValue == companion.getEmpty()) {
                onLoadClickValue = new Function0() {
                    @Override
                    public final Object invoke() {
                        return AdvancedScreenKt.onLoadSourceClick(channelController, statusState, serverUrlState, epgUrlState);
                    }
                };
                composer2.updateRememberedValue(onLoadClickValue);
            }
            Function0 onLoadClick = (Function0) onLoadClickValue;
            composer2.A();
            SettingsScreenKt.ActionButton("Quelle laden", false, onLoadClick, composer2, 6, 2);
            // Used both as the horizontal gap between the buttons and as the vertical gap above
            // the status line.
            float buttonSpacing = 10;
            SpacerKt.Spacer(SizeKt.p(modifierCompanion, Dp.f(buttonSpacing)), composer2, 6);
            composer2.P(-982789270);
            boolean stateChanged2 = composer2.changed(channelController);
            Object onBackClickValue = composer2.rememberedValue();
            if (stateChanged2 || onBackClickValue == companion.getEmpty()) {
                onBackClickValue = new Function0() {
                    @Override
                    public final Object invoke() {
                        return AdvancedScreenKt.onBackClick(channelController);
                    }
                };
                composer2.updateRememberedValue(onBackClickValue);
            }
            Function0 onBackClick = (Function0) onBackClickValue;
            composer2.A();
            SettingsScreenKt.ActionButton("Zurück", false, onBackClick, composer2, 6, 2);
            // Closes the button row, so the status spacer and text below go into the column,
            // underneath the buttons.
            composer2.endNode();
            SpacerKt.Spacer(SizeKt.h(modifierCompanion, Dp.f(buttonSpacing)), composer2, 6);
            String statusText;
            // A running load takes priority over the last result message. During
            // "loading_channels" or "loading_epg" the stored status is hidden, not cleared.
            if (Intrinsics.areEqual(getLoadingStatus(loadingState), "loading_channels")) {
                statusText = "Lade Senderliste…";
            } else if (Intrinsics.areEqual(getLoadingStatus(loadingState), "loading_epg")) {
                statusText = "Lade EPG…";
            } else {
                statusText = getStatusMessage(statusState);
            }
            composer2.P(-1720670838);
            // An empty status produces no text at all. This is the case at start and right after a
            // load is triggered.
            if (statusText.length() > 0) {
                long statusColor = colors.getTextMuted();
                FontFamily statusFontFamily = AppFontKt.getAppFontFamily();
                TextKt.a(statusText, null, statusColor, TextUnitKt.getSp(13), null, null, statusFontFamily, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer2, 1576320, 0, 130994);
            }
            composer2.A();
            // Closes the column opened for the whole screen. Every startReusableNode above must
            // have a matching endNode.
            composer2.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope scopeUpdateScopeEndRestartGroup = composer2.endRestartGroup();
        if (scopeUpdateScopeEndRestartGroup != null) {
            scopeUpdateScopeEndRestartGroup.updateScope(new Function2() {
                @Override
                public final Object invoke(Object obj, Object obj2) {
                    // Recomposing this scope calls the screen again with bit 0 of changed set, so
                    // the body runs instead of being skipped.
                    return AdvancedScreenKt.updateAdvancedScreen(channelController, changed, (Composer) obj, ((Integer) obj2).intValue());
                }
            });
        }
    }

    private static final String getServerUrl(MutableState mutableState) {
        return (String) mutableState.getValue();
    }

    private static final void setServerUrl(MutableState mutableState, String str) {
        mutableState.setValue(str);
    }

    private static final Unit onServerUrlChanged(MutableState mutableState, String str) {
        Intrinsics.checkNotNullParameter(str, "it");
        AdvancedScreenKt.setServerUrl(mutableState, str);
        return Unit.INSTANCE;
    }

    private static final Unit onEpgUrlChanged(MutableState mutableState, String str) {
        Intrinsics.checkNotNullParameter(str, "it");
        AdvancedScreenKt.setEpgUrl(mutableState, str);
        return Unit.INSTANCE;
    }

    private static final Unit onLoadSourceClick(ChannelController channelController, final MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        // The previous result is cleared before the new load starts, so an old count or error is
        // not shown beside the new progress.
        AdvancedScreenKt.setStatusMessage(mutableState, "");
        // Both URLs are trimmed before loading, so "  a  " is sent as "a". An empty field is
        // passed on as an empty string. The callback writes the outcome into the status state.
        channelController.getSource().load(StringsKt.trim((CharSequence) AdvancedScreenKt.getServerUrl(mutableState2)).toString(), StringsKt.trim((CharSequence) AdvancedScreenKt.getEpgUrl(mutableState3)).toString(), new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return AdvancedScreenKt.onSourceLoaded(mutableState, (Result) obj);
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * A null from Result.d on the unwrapped value takes the count branch, and the value is read as
     * a Number. For example, 120 gives "120 Sender geladen". Any other outcome shows one fixed
     * error text with no detail.
     */
    private static final Unit onSourceLoaded(MutableState mutableState, Result result) {
        Object value0 = result.i();
        String message;
        if (Result.d(value0) == null) {
            message = ((Number) value0).intValue() + " Sender geladen";
        } else {
            message = "Fehler: Quelle nicht ladbar";
        }
        AdvancedScreenKt.setStatusMessage(mutableState, message);
        return Unit.INSTANCE;
    }

    private static final Unit onBackClick(ChannelController channelController) {
        // Only switches the screen back to settings. Typed URLs are not kept in the source unless
        // a load was run.
        channelController.setScreen(ChannelController.Screen.SETTINGS);
        return Unit.INSTANCE;
    }

    private static final Unit updateAdvancedScreen(ChannelController channelController, int changed, Composer composer, int force) {
        AdvancedScreen(channelController, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }

    private static final String getEpgUrl(MutableState mutableState) {
        return (String) mutableState.getValue();
    }

    private static final void setEpgUrl(MutableState mutableState, String str) {
        mutableState.setValue(str);
    }

    private static final String getStatusMessage(MutableState mutableState) {
        return (String) mutableState.getValue();
    }

    private static final void setStatusMessage(MutableState mutableState, String str) {
        mutableState.setValue(str);
    }

    /**
     * Any value other than the two loading keys falls back to the stored status message.
     */
    private static final String getLoadingStatus(State state) {
        return (String) state.getValue();
    }
}
