package app.ui.settings;

import A3.Intrinsics;

import E0.FontFamily;
import E0.FontWeight;

import J.ComposablesKt;
import J.Composer;
import J.ComposerKt;
import J.CompositionLocalMap;
import J.RecomposeScopeImplKt;
import J.ScopeUpdateScope;
import J.Updater;

import L0.Dp;
import L0.TextUnitKt;

import V.Alignment;

import Z.ClipKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import c0.AndroidImageBitmap_androidKt;
import c0.ColorKt;

import dev.velrevel.tv.ChannelController;

import m3.NoWhenBranchMatchedException;
import m3.Unit;

import q.ImageKt;

import q0.MeasurePolicy;

import s0.ComposeUiNode;

import setup.QrCodes;
import setup.SetupServer;

import u.Arrangement;
import u.ColumnKt;
import u.ColumnScopeInstance;
import u.RowKt;
import u.RowScopeInstance;
import u.SpacerKt;
import u.x_2;

import x2.TextKt;

import y.RoundedCornerShapeKt;

import z3.Function0;
import z3.Function2;

/**
 * Compose screen for first-time setup. It shows a title, three numbered steps and a status line,
 * and beside them either a QR card for pairing or a no-network hint. All of it is driven by
 * getSetupStep() and getSetupMessage() of ChannelController.
 */
public abstract class WelcomeScreenKt {
  /**
   * Draws the welcome screen for controller. Every P() is closed by A() and every node started
   * with C() is ended by J(), in the same order on every pass, or later slot positions shift.
   */
  public static final void showWelcomeScreen(final ChannelController controller, Composer $composer,
      final int $changed) {
    int $dirty = $changed;
    Intrinsics.e(controller, "state");
    Composer $composer2 = $composer.y(-694219541);
    // Bits 0–1 of $changed describe controller. If neither bit is set, m(controller) decides the
    // value: 4 when true, 2 when false.
    if (($changed & 6) == 0) {
      $dirty = ($composer2.m(controller) ? 4 : 2) | $changed;
    }
    // The body is left out only when controller's field is exactly 2, bit 0 is clear and D()
    // holds. Otherwise everything below is emitted again.
    if (($dirty & 3) == 2 && $composer2.D()) {
      $composer2.f();
    } else {
      if (ComposerKt.H()) {
        ComposerKt.Q(-694219541, $dirty, -1, "dev.velrevel.tv.ui.WelcomeScreen (WelcomeScreen.kt:37)");
      }
      final Context context = (Context) $composer2.S(AndroidCompositionLocals_androidKt.g());
      $composer2.P(412870492);
      Object value = $composer2.h();
      Composer.Companion composerCompanion = Composer.a;
      // getLocalAddress() runs only while the slot still holds the marker a(), and later passes
      // reuse the stored value. An address change is therefore not seen while this screen stays
      // composed. A null result is stored as well and leads to the no-network hint.
      if (value == composerCompanion.a()) {
        value = SetupServer.instance.getLocalAddress();
        $composer2.B(value);
      }
      String serverUrl = (String) value;
      $composer2.A();
      final Modifier.Companion modifierCompanion = Modifier.a_5;
      Modifier fillMaxSize = SizeKt.e(modifierCompanion, 0.0F, 1, null);
      final VelrevelColors velrevelColors = VelrevelColors.instance;
      Modifier screenModifier = BackgroundKt.d(fillMaxSize, velrevelColors.getBackground(), null, 2, null);
      final Alignment.Companion alignment = Alignment.a;
      MeasurePolicy screenPolicy = BoxKt.h(alignment.o(), false);
      int screenKeyHash = ComposablesKt.a($composer2, 0);
      CompositionLocalMap screenLocalMap = $composer2.s();
      Modifier screenMaterialized = ComposedModifierKt.e($composer2, screenModifier);
      ComposeUiNode.Companion node = ComposeUiNode.m;
      Function0 screenFactory = node.a();
      if ($composer2.L() == null) {
        ComposablesKt.c();
      }
      $composer2.C();
      if ($composer2.p()) {
        $composer2.O(screenFactory);
      } else {
        $composer2.u();
      }
      Composer screenUpdater = Updater.a($composer2);
      Updater.b(screenUpdater, screenPolicy, node.c());
      Updater.b(screenUpdater, screenLocalMap, node.e());
      Function2 screenSetKeyHash = node.b();
      if (screenUpdater.p() || !Intrinsics.a(screenUpdater.h(), screenKeyHash)) {
        screenUpdater.B(screenKeyHash);
        screenUpdater.q(screenKeyHash, screenSetKeyHash);
      }
      Updater.b(screenUpdater, screenMaterialized, node.d());
      BoxScopeInstance screenScope = BoxScopeInstance.a;
      Modifier rowModifier = PaddingKt.j(SizeKt.e(modifierCompanion, 0.0F, 1, null), Dp.f(60), 0.0F, 2, null);
      Alignment.Vertical alignVertically = alignment.i();
      Arrangement arrangement = Arrangement.a;
      MeasurePolicy rowMeasurePolicy = RowKt.b(arrangement.c(), alignVertically, $composer2, 48);
      int rowKeyHash = ComposablesKt.a($composer2, 0);
      CompositionLocalMap rowLocalMap = $composer2.s();
      Modifier rowMaterialized = ComposedModifierKt.e($composer2, rowModifier);
      Function0 rowFactory = node.a();
      if ($composer2.L() == null) {
        ComposablesKt.c();
      }
      $composer2.C();
      if ($composer2.p()) {
        $composer2.O(rowFactory);
      } else {
        $composer2.u();
      }
      Composer rowUpdater = Updater.a($composer2);
      Updater.b(rowUpdater, rowMeasurePolicy, node.c());
      Updater.b(rowUpdater, rowLocalMap, node.e());
      Function2 rowSetKeyHash = node.b();
      if (rowUpdater.p() || !Intrinsics.a(rowUpdater.h(), rowKeyHash)) {
        rowUpdater.B(rowKeyHash);
        rowUpdater.q(rowKeyHash, rowSetKeyHash);
      }
      Updater.b(rowUpdater, rowMaterialized, node.d());
      Modifier columnModifier = x_2.a(RowScopeInstance.a, modifierCompanion, 1.0F, false, 2, null);
      MeasurePolicy columnMeasurePolicy = ColumnKt.a(arrangement.d(), alignment.k(), $composer2, 0);
      int columnKeyHash = ComposablesKt.a($composer2, 0);
      CompositionLocalMap columnLocalMap = $composer2.s();
      Modifier columnMaterialized = ComposedModifierKt.e($composer2, columnModifier);
      Function0 columnFactory = node.a();
      if ($composer2.L() == null) {
        ComposablesKt.c();
      }
      $composer2.C();
      if ($composer2.p()) {
        $composer2.O(columnFactory);
      } else {
        $composer2.u();
      }
      Composer columnUpdater = Updater.a($composer2);
      Updater.b(columnUpdater, columnMeasurePolicy, node.c());
      Updater.b(columnUpdater, columnLocalMap, node.e());
      Function2 columnSetKeyHash = node.b();
      if (columnUpdater.p() || !Intrinsics.a(columnUpdater.h(), columnKeyHash)) {
        columnUpdater.B(columnKeyHash);
        columnUpdater.q(columnKeyHash, columnSetKeyHash);
      }
      Updater.b(columnUpdater, columnMaterialized, node.d());
      ColumnScopeInstance columnScope = ColumnScopeInstance.a;
      long titleColor = velrevelColors.getTextLight();
      FontFamily titleFontFamily = AppFonts.getFontFamily();
      long titleSize = TextUnitKt.f(32);
      FontWeight titleFontWeight = FontWeight.p.b();
      TextKt.a("Willkommen bei Velrevel", null, titleColor, titleSize, null, titleFontWeight, titleFontFamily, 0L, null,
          null, 0L, 0, false, 0, 0, null, null, $composer2, 1772934, 0, 130962);
      SpacerKt.a(SizeKt.h(modifierCompanion, Dp.f(28)), $composer2, 6);
      ChannelController.SetupStep currentStep = controller.getSetupStep();
      ChannelController.SetupStep waitPhone = ChannelController.SetupStep.WAIT_PHONE;
      // The third argument is true only while WAIT_PHONE is current, and the fourth is true for
      // every step ordered after it by enum ordinal. 54 equals 6 | 48, the masks for number and
      // label in Step, so Step does not compare those two constants.
      Step(1, "Code mit der Handy-Kamera scannen", currentStep == waitPhone,
          controller.getSetupStep().compareTo(waitPhone) > 0, $composer2, 54);
      // Step 2 counts as current for both WAIT_URL and WAIT_LOGIN, and as passed only at DONE.
      boolean waitingForServer = controller.getSetupStep() == ChannelController.SetupStep.WAIT_URL
          || controller.getSetupStep() == ChannelController.SetupStep.WAIT_LOGIN;
      ChannelController.SetupStep stepAfterServer = controller.getSetupStep();
      ChannelController.SetupStep doneStep = ChannelController.SetupStep.DONE;
      Step(2, "Auf dem Handy: Server angeben und anmelden", waitingForServer, stepAfterServer == doneStep,
          $composer2, 54);
      // Step 3 is current only at DONE and is never passed, so it never shows a check mark. 3126
      // is 54 plus 3072, which is active's mask in Step, because false is passed as a constant.
      Step(3, "Fertig \u2014 der Fernseher macht den Rest", controller.getSetupStep() == doneStep, false,
          $composer2, 3126);
      SpacerKt.a(SizeKt.h(modifierCompanion, Dp.f(24)), $composer2, 6);
      // Status line below the steps, depending on the current setup step
      ChannelController.SetupStep statusStep = controller.getSetupStep();
      // Every branch opens and closes its own keyed group, so keep P and A paired, even in
      // WAIT_PHONE, which draws nothing. Any SetupStep other than these four throws.
      switch (statusStep) {
        case WAIT_PHONE:
          {
            $composer2.P(1302153884);
            $composer2.A();
            Unit result = Unit.a;
            break;
          }
        case WAIT_URL:
          {
            $composer2.P(1302155817);
            // 6 fills showStatus's mask for text, so a literal text is not compared. The
            // WAIT_LOGIN text is built at runtime and passes 0.
            showStatus("Handy verbunden \u2014 warte auf den Server\u2026", $composer2, 6);
            $composer2.A();
            Unit result = Unit.a;
            break;
          }
        case WAIT_LOGIN:
          {
            $composer2.P(1302159379);
            // An empty setup message means no code has arrived yet. Otherwise the message is shown
            // as the code to confirm on the phone.
            showStatus(controller.getSetupMessage().length() == 0 ? "Warte auf die Anmeldung am Handy\u2026"
                : "Anmeldung am Handy best\u00e4tigen \u00b7 Code " + controller.getSetupMessage(), $composer2, 0);
            $composer2.A();
            Unit result = Unit.a;
            break;
          }
        case DONE:
          {
            $composer2.P(1302167834);
            showStatus("Angemeldet! Lade Sender\u2026", $composer2, 6);
            $composer2.A();
            Unit result = Unit.a;
            break;
          }
        default:
          $composer2.P(1302151763);
          $composer2.A();
          throw new NoWhenBranchMatchedException();
      }
      // Ends the column of title, steps and status. The spacer and QR part that follow sit beside
      // it in the row.
      $composer2.J();
      SpacerKt.a(SizeKt.p(modifierCompanion, Dp.f(48)), $composer2, 6);
      // Without a local address there is no pairing URL, so a text hint takes the place of the
      // card.
      if (serverUrl != null) {
        $composer2.P(-576134194);
        Alignment.Horizontal centerHorizontally = alignment.g();
        MeasurePolicy qrColumnPolicy = ColumnKt.a(arrangement.d(), centerHorizontally, $composer2, 48);
        int qrColumnKeyHash = ComposablesKt.a($composer2, 0);
        CompositionLocalMap qrColumnLocalMap = $composer2.s();
        Modifier qrColumnMaterialized = ComposedModifierKt.e($composer2, modifierCompanion);
        Function0 qrColumnFactory = node.a();
        if ($composer2.L() == null) {
          ComposablesKt.c();
        }
        $composer2.C();
        if ($composer2.p()) {
          $composer2.O(qrColumnFactory);
        } else {
          $composer2.u();
        }
        Composer qrColumnUpdater = Updater.a($composer2);
        Updater.b(qrColumnUpdater, qrColumnPolicy, node.c());
        Updater.b(qrColumnUpdater, qrColumnLocalMap, node.e());
        Function2 qrColumnSetKeyHash = node.b();
        if (qrColumnUpdater.p() || !Intrinsics.a(qrColumnUpdater.h(), qrColumnKeyHash)) {
          qrColumnUpdater.B(qrColumnKeyHash);
          qrColumnUpdater.q(qrColumnKeyHash, qrColumnSetKeyHash);
        }
        Updater.b(qrColumnUpdater, qrColumnMaterialized, node.d());
        Modifier cardModifier = PaddingKt.h(BackgroundKt.d(ClipKt.a(modifierCompanion,
            RoundedCornerShapeKt.c(Dp.f(20))), ColorKt.d(4294704381L), null, 2, null), Dp.f(18));
        MeasurePolicy cardPolicy = ColumnKt.a(arrangement.d(), alignment.k(), $composer2, 0);
        int cardKeyHash = ComposablesKt.a($composer2, 0);
        CompositionLocalMap cardLocalMap = $composer2.s();
        Modifier cardMaterialized = ComposedModifierKt.e($composer2, cardModifier);
        Function0 cardFactory = node.a();
        if ($composer2.L() == null) {
          ComposablesKt.c();
        }
        $composer2.C();
        if ($composer2.p()) {
          $composer2.O(cardFactory);
        } else {
          $composer2.u();
        }
        Composer cardUpdater = Updater.a($composer2);
        Updater.b(cardUpdater, cardPolicy, node.c());
        Updater.b(cardUpdater, cardLocalMap, node.e());
        Function2 cardSetKeyHash = node.b();
        if (cardUpdater.p() || !Intrinsics.a(cardUpdater.h(), cardKeyHash)) {
          cardUpdater.B(cardKeyHash);
          cardUpdater.q(cardKeyHash, cardSetKeyHash);
        }
        Updater.b(cardUpdater, cardMaterialized, node.d());
        // The QR bitmap is generated once and remembered
        $composer2.P(-1272963230);
        Object qrValue = $composer2.h();
        if (qrValue == composerCompanion.a()) {
          // The bitmap is built at 520 px and drawn at 230 dp. It is not rebuilt when serverUrl
          // changes, which stays consistent only because serverUrl is remembered too.
          qrValue = QrCodes.generate$default(QrCodes.instance, SetupServer.instance.getPairingUrl(context, serverUrl),
              520, Color.parseColor("#101216"), 0, 8, null);
          $composer2.B(qrValue);
        }
        Bitmap qrBitmap = (Bitmap) qrValue;
        $composer2.A();
        ImageKt.b(AndroidImageBitmap_androidKt.c(qrBitmap), "Einrichtungs-QR", SizeKt.m(modifierCompanion,
            Dp.f(230)), null, null, 0.0F, null, 0, $composer2, 432, 248);
        $composer2.J();
        SpacerKt.a(SizeKt.h(modifierCompanion, Dp.f(12)), $composer2, 6);
        String addressText = SetupServer.instance.getDisplayAddress(serverUrl);
        long addressColor = velrevelColors.getTextSecondary();
        FontFamily addressFontFamily = AppFonts.getFontFamily();
        TextKt.a(addressText, null, addressColor, TextUnitKt.f(13), null, null, addressFontFamily, 0L, null, null,
            0L, 0, false, 0, 0, null, null, $composer2, 1576320, 0, 130994);
        $composer2.J();
        $composer2.A();
      } else {
        $composer2.P(-575083356);
        long hintColor = velrevelColors.getTextSecondary();
        FontFamily hintFontFamily = AppFonts.getFontFamily();
        TextKt.a("Keine Netzwerkverbindung", null, hintColor, TextUnitKt.f(15), null, null, hintFontFamily, 0L,
            null, null, 0L, 0, false, 0, 0, null, null, $composer2, 1576326, 0, 130994);
        $composer2.A();
      }
      // These two J() calls end the row and then the outer box, the reverse of the order in which
      // they were opened.
      $composer2.J();
      $composer2.J();
      if (ComposerKt.H()) {
        ComposerKt.P();
      }
    }
    // R() may return null. Only a returned scope gets the lambda that runs this function again
    // with the same controller and $changed | 1.
    ScopeUpdateScope scope = $composer2.R();
    if (scope != null) {
      scope.a((nextComposer, nextChanged) -> restartWelcomeScreen(controller, $changed, (Composer) nextComposer,
          (Integer) nextChanged));
    }
  }

  /**
   * Re-entry used by the scope lambda. It passes the original $changed, with bit 0 set, through
   * RecomposeScopeImplKt.a.
   */
  private static final Unit restartWelcomeScreen(ChannelController controller, int changed, Composer composer,
      int force) {
    showWelcomeScreen(controller, composer, RecomposeScopeImplKt.a(changed | 1));
    return Unit.a;
  }

  /**
   * One row of the step list: a 30 dp round badge followed by the label. Callers pass the current
   * step as done and already-passed steps as active. Active swaps the number for a check mark,
   * done brightens the label, and either one gives the badge the accent color.
   */
  private static final void Step(final int number, final String label, final boolean done,
      final boolean active, Composer $composer, final int $changed) {
    int $dirty = $changed;
    Composer $composer2 = $composer.y(-1637338033);
    // Each parameter has its own field in $dirty: number uses mask 6 (values 2 or 4), label 48 (16
    // or 32), done 384 (128 or 256) and active 3072 (1024 or 2048). A field already set in
    // $changed is kept as it is.
    if (($changed & 6) == 0) {
      $dirty = ($composer2.j(number) ? 4 : 2) | $changed;
    }
    if (($changed & 48) == 0) {
      $dirty |= $composer2.M(label) ? 32 : 16;
    }
    if (($changed & 384) == 0) {
      $dirty |= $composer2.d(done) ? 256 : 128;
    }
    if (($changed & 3072) == 0) {
      $dirty |= $composer2.d(active) ? 2048 : 1024;
    }
    // 1170 = 2 + 16 + 128 + 1024, the low bit of each of the four fields, and 1171 adds bit 0. The
    // row is left out only when all four fields hold that low bit, bit 0 is clear and D() holds.
    if (($dirty & 1171) == 1170 && $composer2.D()) {
      $composer2.f();
    } else {
      if (ComposerKt.H()) {
        ComposerKt.Q(-1637338033, $dirty, -1, "dev.velrevel.tv.ui.Step (WelcomeScreen.kt:103)");
      }
      final Alignment.Companion alignment = Alignment.a;
      final Alignment.Vertical alignVertically = alignment.i();
      final Modifier.Companion modifierCompanion = Modifier.a_5;
      Modifier rowModifier = PaddingKt.j(modifierCompanion, 0.0F, Dp.f(8), 1, null);
      final MeasurePolicy rowMeasurePolicy = RowKt.b(Arrangement.a.c(), alignVertically, $composer2, 48);
      final int rowKeyHash = ComposablesKt.a($composer2, 0);
      final CompositionLocalMap localMap = $composer2.s();
      final Modifier materialized = ComposedModifierKt.e($composer2, rowModifier);
      ComposeUiNode.Companion node = ComposeUiNode.m;
      Function0 rowFactory = node.a();
      if ($composer2.L() == null) {
        ComposablesKt.c();
      }
      $composer2.C();
      if ($composer2.p()) {
        $composer2.O(rowFactory);
      } else {
        $composer2.u();
      }
      Composer composer = Updater.a($composer2);
      Updater.b(composer, rowMeasurePolicy, node.c());
      Updater.b(composer, localMap, node.e());
      Function2 rowSetKeyHash = node.b();
      if (composer.p() || !Intrinsics.a(composer.h(), rowKeyHash)) {
        composer.B(rowKeyHash);
        composer.q(rowKeyHash, rowSetKeyHash);
      }
      Updater.b(composer, materialized, node.d());
      RowScopeInstance rowScope = RowScopeInstance.a;
      // Round badge holding the step number or a check mark
      Modifier circleModifier = BackgroundKt.d(ClipKt.a(SizeKt.m(modifierCompanion, Dp.f(30)),
          RoundedCornerShapeKt.e()), !done && !active ? VelrevelColors.instance.getSurface()
          : VelrevelColors.instance.getPrimaryAccent(), null, 2, null);
      MeasurePolicy circlePolicy = BoxKt.h(alignment.e(), false);
      int circleKeyHash = ComposablesKt.a($composer2, 0);
      CompositionLocalMap circleLocalMap = $composer2.s();
      Modifier circleMaterialized = ComposedModifierKt.e($composer2, circleModifier);
      Function0 circleFactory = node.a();
      if ($composer2.L() == null) {
        ComposablesKt.c();
      }
      $composer2.C();
      if ($composer2.p()) {
        $composer2.O(circleFactory);
      } else {
        $composer2.u();
      }
      Composer circleUpdater = Updater.a($composer2);
      Updater.b(circleUpdater, circlePolicy, node.c());
      Updater.b(circleUpdater, circleLocalMap, node.e());
      Function2 circleSetKeyHash = node.b();
      if (circleUpdater.p() || !Intrinsics.a(circleUpdater.h(), circleKeyHash)) {
        circleUpdater.B(circleKeyHash);
        circleUpdater.q(circleKeyHash, circleSetKeyHash);
      }
      Updater.b(circleUpdater, circleMaterialized, node.d());
      BoxScopeInstance boxScope = BoxScopeInstance.a;
      // A passed step shows a check mark in place of its number, whatever done is.
      String badgeText = active ? "\u2713" : String.valueOf(number);
      long badgeColor = !done && !active ? VelrevelColors.instance.getTextSecondary()
          : VelrevelColors.instance.getOnAccent();
      FontFamily badgeFontFamily = AppFonts.getFontFamily();
      TextKt.a(badgeText, null, badgeColor, TextUnitKt.f(14), null, FontWeight.p.b(), badgeFontFamily, 0L, null,
          null, 0L, 0, false, 0, 0, null, null, $composer2, 1772544, 0, 130962);
      $composer2.J();
      SpacerKt.a(SizeKt.p(modifierCompanion, Dp.f(14)), $composer2, 6);
      VelrevelColors velrevelColors = VelrevelColors.instance;
      long labelColor = done ? velrevelColors.getTextLight() : velrevelColors.getTextMuted();
      FontFamily labelFontFamily = AppFonts.getFontFamily();
      TextKt.a(label, null, labelColor, TextUnitKt.f(17), null, null, labelFontFamily, 0L, null, null, 0L, 0, false,
          0, 0, null, null, $composer2, $dirty >> 3 & 0xe | 0x180c00, 0, 130994);
      $composer2.J();
      if (ComposerKt.H()) {
        ComposerKt.P();
      }
    }
    ScopeUpdateScope scope = $composer2.R();
    if (scope != null) {
      scope.a((nextComposer, nextChanged) -> restartStep(number, label, done, active, $changed,
          (Composer) nextComposer, (Integer) nextChanged));
    }
  }

  private static final Unit restartStep(int number, String label, boolean done, boolean active, int changed,
      Composer composer, int force) {
    Step(number, label, done, active, composer, RecomposeScopeImplKt.a(changed | 1));
    return Unit.a;
  }

  /**
   * Draws one accent-colored 14 sp line below the steps.
   */
  private static final void showStatus(final String text, Composer $composer, final int $changed) {
    int $dirty = $changed;
    Composer $composer2 = $composer.y(1671179658);
    if (($changed & 6) == 0) {
      $dirty = ($composer2.M(text) ? 4 : 2) | $changed;
    }
    if (($dirty & 3) == 2 && $composer2.D()) {
      $composer2.f();
    } else {
      if (ComposerKt.H()) {
        ComposerKt.Q(1671179658, $dirty, -1, "dev.velrevel.tv.ui.Status (WelcomeScreen.kt:131)");
      }
      final long accent = VelrevelColors.instance.getPrimaryAccent();
      final FontFamily fontFamily = AppFonts.getFontFamily();
      TextKt.a(text, null, accent, TextUnitKt.f(14), null, null, fontFamily, 0L, null, null, 0L, 0, false, 0, 0,
          null, null, $composer2, 0xe & $dirty | 0x180d80, 0, 130994);
      if (ComposerKt.H()) {
        ComposerKt.P();
      }
    }
    ScopeUpdateScope scope = $composer2.R();
    if (scope != null) {
      scope.a((nextComposer, nextChanged) -> restartStatus(text, $changed, (Composer) nextComposer,
          (Integer) nextChanged));
    }
  }

  private static final Unit restartStatus(String text, int changed, Composer composer, int force) {
    showStatus(text, composer, RecomposeScopeImplKt.a(changed | 1));
    return Unit.a;
  }
}
