package app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import dev.velrevel.tv.ChannelController
import setup.QrCodes
import setup.SetupServer

/**
 * Compose screen for first-time setup. It shows a title, three numbered steps and a status line,
 * and beside them either a QR card for pairing or a no-network hint. All of it is driven by
 * state.setupStep and state.loginCode.
 */
@Composable
fun WelcomeScreen(state: ChannelController) {
    val context = LocalContext.current
    // getLocalAddress() runs once and is remembered, so an address change is not seen while this
    // screen stays composed. A null result leads to the no-network hint.
    val localAddress = remember { SetupServer.getLocalAddress() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VelrevelColors.INSTANCE.backgroundDeep.color)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 60.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Willkommen bei Velrevel",
                    color = VelrevelColors.INSTANCE.textLight.color,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFontFamily
                )
                Spacer(Modifier.height(28.dp))
                // Step 1 is current only at WAIT_PHONE and passed at every step ordered after it by
                // enum ordinal.
                Step(
                    number = 1,
                    label = "Code mit der Handy-Kamera scannen",
                    current = state.setupStep == ChannelController.SetupStep.WAIT_PHONE,
                    passed = state.setupStep > ChannelController.SetupStep.WAIT_PHONE
                )
                // Step 2 counts as current for both WAIT_URL and WAIT_LOGIN, and as passed only
                // at DONE.
                Step(
                    number = 2,
                    label = "Auf dem Handy: Server angeben und anmelden",
                    current = state.setupStep == ChannelController.SetupStep.WAIT_URL ||
                        state.setupStep == ChannelController.SetupStep.WAIT_LOGIN,
                    passed = state.setupStep == ChannelController.SetupStep.DONE
                )
                // Step 3 is current only at DONE and is never passed, so it never shows a check
                // mark.
                Step(
                    number = 3,
                    label = "Fertig — der Fernseher macht den Rest",
                    current = state.setupStep == ChannelController.SetupStep.DONE,
                    passed = false
                )
                Spacer(Modifier.height(24.dp))
                // Status line below the steps, depending on the current setup step
                when (state.setupStep) {
                    // WAIT_PHONE draws nothing.
                    ChannelController.SetupStep.WAIT_PHONE -> {}
                    ChannelController.SetupStep.WAIT_URL -> Status("Handy verbunden — warte auf den Server…")
                    // An empty login code means no code has arrived yet. Otherwise it is shown as
                    // the code to confirm on the phone.
                    ChannelController.SetupStep.WAIT_LOGIN -> Status(
                        if (state.loginCode.isEmpty()) {
                            "Warte auf die Anmeldung am Handy…"
                        } else {
                            "Anmeldung am Handy bestätigen · Code " + state.loginCode
                        }
                    )
                    ChannelController.SetupStep.DONE -> Status("Angemeldet! Lade Sender…")
                }
            }
            // The spacer and QR part that follow sit beside the column in the row.
            Spacer(Modifier.width(48.dp))
            // Without a local address there is no pairing URL, so a text hint takes the place of
            // the card.
            if (localAddress != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFFFBFCFD))
                            .padding(18.dp)
                    ) {
                        // The QR bitmap is generated once and remembered
                        // The bitmap is built at 520 px and drawn at 230 dp. It is not rebuilt when
                        // localAddress changes, which stays consistent only because localAddress is
                        // remembered too.
                        val qrBitmap = remember {
                            QrCodes.generate(
                                SetupServer.getPairingUrl(context, localAddress),
                                520,
                                android.graphics.Color.parseColor("#101216")
                            )
                        }
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = "Einrichtungs-QR",
                            modifier = Modifier.size(230.dp)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = SetupServer.getDisplayAddress(localAddress),
                        color = VelrevelColors.INSTANCE.textDim.color,
                        fontSize = 13.sp,
                        fontFamily = AppFontFamily
                    )
                }
            } else {
                Text(
                    text = "Keine Netzwerkverbindung",
                    color = VelrevelColors.INSTANCE.textDim.color,
                    fontSize = 15.sp,
                    fontFamily = AppFontFamily
                )
            }
        }
    }
}

/**
 * One row of the step list: a 30 dp round badge followed by the label. A passed step
 * swaps the number for a check mark, the current step brightens the label, and either one gives
 * the badge the accent color.
 */
@Composable
private fun Step(number: Int, label: String, current: Boolean, passed: Boolean) {
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Round badge holding the step number or a check mark
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(
                    if (!current && !passed) {
                        VelrevelColors.INSTANCE.surface.color
                    } else {
                        VelrevelColors.INSTANCE.highlight.color
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // A passed step shows a check mark in place of its number, whatever current is.
            Text(
                text = if (passed) "✓" else number.toString(),
                color = if (!current && !passed) {
                    VelrevelColors.INSTANCE.textDim.color
                } else {
                    VelrevelColors.INSTANCE.shadow.color
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFontFamily
            )
        }
        Spacer(Modifier.width(14.dp))
        Text(
            text = label,
            color = if (current) VelrevelColors.INSTANCE.textLight.color else VelrevelColors.INSTANCE.textMuted.color,
            fontSize = 17.sp,
            fontFamily = AppFontFamily
        )
    }
}

/**
 * Draws one accent-colored 14 sp line below the steps.
 */
@Composable
private fun Status(text: String) {
    Text(
        text = text,
        color = VelrevelColors.INSTANCE.highlight.color,
        fontSize = 14.sp,
        fontFamily = AppFontFamily
    )
}
