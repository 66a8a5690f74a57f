/*
 * Renders the settings page and the small building blocks it shares with the advanced page, all
 * reading and writing one ChannelController. The page offers refresh, advanced and sign-out
 * buttons, then an update check and install. Both update tasks run as coroutines in the page's
 * scope and report through a remembered text state. An output-profile stepper appears only in the
 * DISPATCHARR source mode, and a grid of clubs is grouped by league. Local state mirrors what the
 * controller does not expose to Compose: the chosen profile and whether the last club choice was
 * refused.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import app.bundesliga.ClubCatalog
import app.bundesliga.TeamFilter
import dev.velrevel.tv.ChannelController
import kotlinx.coroutines.launch

/**
 * The remembered values below last only while the page stays composed and start over each time the
 * page is entered again.
 */
@Composable
fun SettingsScreen(state: ChannelController) {
    // Handed to downloadUpdateTask, which receives the Android context.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the page leaves composition, so a running check
    // or download stops with it.
    val scope = rememberCoroutineScope()
    // Collected only while the lifecycle is at least started, so a backgrounded app stops
    // observing the profile list.
    val profiles by state.dispatcharr.outputProfiles.collectAsStateWithLifecycle()
    // profileName is no Compose state, so the chosen profile is kept here as well for the row to
    // show it.
    var profile by remember { mutableStateOf(state.profileName) }
    // The last message of the update check or install; empty shows nothing.
    val updateState = remember { mutableStateOf("") }
    // Set when a fourth club is refused, cleared by the next accepted choice.
    var refused by remember { mutableStateOf(false) }
    @Suppress("UNCHECKED_CAST")
    val leagues = remember {
        // The cast assumes each entry pairs a league name with its clubs. Remember keeps the
        // grouping from running again on every recomposition.
        ClubCatalog.INSTANCE.groupByLeague(ClubCatalog.INSTANCE.clubs) as List<Pair<String, List<TeamFilter>>>
    }
    val firstFocus = remember { FocusRequester() }

    // The first button takes the focus on entry, so the D-pad starts on this page.
    LaunchedEffect(Unit) {
        // requestFocus throws when the requester is not yet attached to a node; runCatching keeps
        // that from ending the effect.
        runCatching { firstFocus.requestFocus() }
    }

    // Padding comes after verticalScroll, so it sits inside the scrolled content and the club list
    // can run past the screen's bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 40.dp, vertical = 20.dp)
    ) {
        Text(
            text = "Einstellungen",
            color = VelrevelColors.INSTANCE.textLight.color,
            fontSize = 22.sp,
            fontFamily = AppFontFamily
        )
        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.focusRequester(firstFocus)) {
            // These buttons only call into the controller; any outcome shows up through its state,
            // not here.
            ActionButton("Senderliste neu laden") { state.refresh() }
            Spacer(Modifier.width(10.dp))
            // Only sets the screen; the root composable swaps this page for the advanced one on
            // the next composition.
            ActionButton("Erweitert") { state.screen = ChannelController.Screen.ADVANCED }
            Spacer(Modifier.width(10.dp))
            ActionButton("Abmelden") { state.logOut() }
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("App-Update")
            // The same text as the top bar's chip: a newer release found by the last check.
            val available = state.updateVersion
            if (available != null) {
                Spacer(Modifier.width(12.dp))
                UpdateStatusContent(available)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row {
            ActionButton("Nach Updates suchen") {
                // Each press starts a new coroutine, and its messages reach the page through
                // updateState.
                scope.launch { checkUpdateTask(state, updateState) }
            }
            // The install button exists only while a newer version is stored on the controller.
            if (state.updateVersion != null) {
                Spacer(Modifier.width(10.dp))
                ActionButton("Update installieren", primary = true) {
                    scope.launch { downloadUpdateTask(context, state, updateState) }
                }
            }
        }
        // Reading value here makes the message appear as soon as updateText writes it.
        if (updateState.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = updateState.value,
                color = VelrevelColors.INSTANCE.textMuted.color,
                fontSize = 13.sp,
                fontFamily = AppFontFamily
            )
        }

        // Output profiles exist only on the TV server.
        if (state.sourceMode == ChannelController.SourceMode.DISPATCHARR) {
            Spacer(Modifier.height(24.dp))
            SectionTitle("Ausgabeprofil")
            Spacer(Modifier.height(10.dp))
            // "" stands for no profile and comes first; the server's active profiles follow.
            val values = listOf("") + profiles
            // A saved profile that the server no longer lists shows as the first value.
            val index = values.indexOf(profile).coerceAtLeast(0)
            // Labels and values share indices. With values "", A and B and index 0, a Left step
            // gives (0 - 1 + 3) % 3 = 2, so B is shown and handed to applyOutputProfile.
            ProfileRow(
                labels = values.map { it.ifEmpty { "Keins" } },
                index = index,
                onStep = { step ->
                    // Wraps around at both ends, e.g. Left on the first value gives the last.
                    val next = values[(index + step + values.size) % values.size]
                    profile = next
                    state.applyOutputProfile(next)
                }
            )
        }

        Spacer(Modifier.height(24.dp))
        SectionTitle("Vereine")
        Spacer(Modifier.height(4.dp))
        // Colour and text both follow refused: red with the refusal hint, dim with the normal
        // hint.
        Text(
            text = if (refused) {
                "Schon drei Vereine gewählt — erst einen abwählen."
            } else {
                "Bis zu drei Vereine erscheinen oben in der Senderliste."
            },
            color = if (refused) VelrevelColors.INSTANCE.liveRed.color else VelrevelColors.INSTANCE.textDim.color,
            fontSize = 13.sp,
            fontFamily = AppFontFamily
        )
        // Leagues keep the order that groupByLeague returns, and each gets its name as a heading.
        for ((league, clubs) in leagues) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = league,
                color = VelrevelColors.INSTANCE.textMuted.color,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFontFamily
            )
            Spacer(Modifier.height(8.dp))
            // Three clubs a row, so Up and Down move straight between the rows.
            for (row in clubs.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (club in row) {
                        // selected is recomputed from state.teams on each composition, so the tick
                        // and the bold name follow the controller's set.
                        ClubItem(
                            club = club,
                            state = state,
                            selected = club.key in state.teams,
                            // toggleTeam refuses only a fourth club; removing always works.
                            onClick = { refused = !state.toggleTeam(club.key) }
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Shared with the advanced page. primary picks the tinted look, and focusedScale 1 keeps the
 * button from growing on focus, so focus shows by colour only.
 */
@Composable
fun ActionButton(text: String, primary: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = settingsColors(highlighted = primary),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily
        )
    }
}

/** A value that Left and Right change, e.g. "‹ Keins ›". */
@Composable
internal fun valueWithCaret(text: String) {
    // No colour is given, so the text takes the content colour of the surrounding surface and
    // changes with its focus.
    Text(
        text = "‹  $text  ›",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AppFontFamily
    )
}

/** The update tasks run in the page's scope, on the main thread, so the text is set directly. */
internal fun updateText(state: MutableState<String>, text: String) {
    // This is a write to a Compose state, so every reader recomposes; on this page that is the
    // message under the update buttons.
    state.value = text
}

/** The page's surfaces: cards, or accent-tinted when highlighted; all turn accent when focused. */
private fun settingsColors(highlighted: Boolean) = ClickableSurfaceDefaults.colors(
    containerColor = if (highlighted) VelrevelColors.INSTANCE.transparentTint.color else VelrevelColors.INSTANCE.surface.color,
    contentColor = if (highlighted) VelrevelColors.INSTANCE.highlight.color else VelrevelColors.INSTANCE.textLight.color,
    focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
    focusedContentColor = VelrevelColors.INSTANCE.shadow.color
)

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = VelrevelColors.INSTANCE.textLight.color,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AppFontFamily
    )
}

/**
 * Left and Right step the value without leaving the row, while Up and Down are left to normal
 * focus movement.
 */
@Composable
private fun ProfileRow(labels: List<String>, index: Int, onStep: (Int) -> Unit) {
    Surface(
        // OK steps forward like Right.
        onClick = { onStep(1) },
        modifier = Modifier
            .width(420.dp)
            .onPreviewKeyEvent { event ->
                when {
                    // Only key-down counts, so one press moves one step and the matching key-up is
                    // passed on.
                    event.type != KeyEventType.KeyDown -> false
                    // Returning true consumes the key, so focus does not also move sideways off
                    // the row.
                    event.key == Key.DirectionLeft -> { onStep(-1); true }
                    event.key == Key.DirectionRight -> { onStep(1); true }
                    else -> false
                }
            },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = settingsColors(highlighted = false),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Profil",
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontFamily = AppFontFamily
            )
            // The index is always valid here because values always starts with the empty entry and
            // the caller clamps a missing profile to 0.
            ProfileValue(labels, index)
        }
    }
}

/**
 * Three items of 260 dp with two 8 dp gaps make each grid row 796 dp wide.
 */
@Composable
private fun ClubItem(
    club: TeamFilter,
    state: ChannelController,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.width(260.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = settingsColors(highlighted = selected),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The crest goes through SettingsClubCrest to the shared Crest drawing.
            SettingsClubCrest(club, state)
            Spacer(Modifier.width(10.dp))
            // Held to one line with an ellipsis, and weight 1 leaves room for the tick that
            // follows a selected club.
            Text(
                text = club.fullName,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = AppFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (selected) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "✓",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
