/*
 * Builds the live TV screen: a left column of filters (all channels, favourites, enabled clubs and
 * channel groups) and a right column of the channels that the chosen filter leaves. LiveScreen
 * collects channels, favourites and guide versions from the ChannelController's flows, picks one
 * source by state.sourceMode, derives the visible list and hands each row to item renderers.
 * GroupItem draws a filter row that selects itself when focused, and ChannelRow draws a channel
 * with either a club match or its now/next guide. Crest and ShieldFallback draw club badges, with
 * a pulsing ring while a match is live or upcoming. FocusRequesters link the columns: Right from a
 * filter enters the channel list, and the playing channel is scrolled to and focused once, or
 * again on request.
 */
package app.ui.settings

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import dev.velrevel.tv.ChannelController
import app.bundesliga.ClubCatalog
import app.bundesliga.NowNext
import app.bundesliga.TeamFilter
import app.bundesliga.PlaceholderTitles.isPlaceholderTitle
import kotlinx.coroutines.delay
import m3u.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LiveScreen(state: ChannelController) {
    // Both sources are collected all the time, so switching sourceMode needs no new collection;
    // collection is lifecycle-aware and pauses while the screen is below the started state.
    val playlistChannels by state.source.channels.collectAsStateWithLifecycle()
    val dispatcharrChannels by state.dispatcharr.channels.collectAsStateWithLifecycle()
    // The State object is kept as well as its value, because the favourites header and the channel
    // rows receive favoritesState itself rather than a snapshot of the set.
    val favoritesState = state.dispatcharr.favoriteIds.collectAsStateWithLifecycle()
    val favorites by favoritesState
    // These version values take part in the remember keys below, so club matches are recomputed
    // when guide data is refreshed.
    val playlistEpgVersion by state.source.epgVersion.collectAsStateWithLifecycle()
    val dispatcharrEpgVersion by state.dispatcharr.lastRefreshed.collectAsStateWithLifecycle()

    // The source mode picks both the channel list and the guide version, so the two always come
    // from the same source.
    val isDispatcharr = state.sourceMode == ChannelController.SourceMode.DISPATCHARR
    val epgVersion = if (isDispatcharr) dispatcharrEpgVersion else playlistEpgVersion
    val channels = if (isDispatcharr) dispatcharrChannels else playlistChannels

    // Distinct, sorted, non-empty group names of the active source
    val groups = remember(channels) {
        // For example, groups "Sport", "", "News" and "Sport" give ["News", "Sport"]; sorting is
        // plain case-sensitive string order.
        channels.mapNotNull { it.group.ifEmpty { null } }.distinct().sorted()
    }

    // Keeps catalog order, limited to the keys present in state.teams.
    val clubs = remember(state.teams) {
        @Suppress("UNCHECKED_CAST")
        (ClubCatalog.INSTANCE.clubs as List<TeamFilter>).filter { state.teams.contains(it.key) }
    }
    // Each enabled club key maps to the result of state.findMatches. The result is recomputed when
    // the clubs, the channel list or the guide version changes, and each entry is a pair whose
    // first element is the matched Channel.
    val clubChannels = remember(clubs, channels, epgVersion) {
        clubs.associate { it.key to state.findMatches(it.key) }
    }

    // Minute counter passed to the club rows; its value has no meaning beyond forcing their badges
    // to be recomputed.
    val tick = remember { mutableIntStateOf(0) }
    // Refresh the club live states once per minute
    LaunchedEffect(clubs) {
        // The loop runs until the screen leaves composition or clubs changes; in both cases the
        // coroutine is cancelled at delay, and a restart begins a fresh 60 second wait.
        while (true) {
            delay(60_000L)
            tick.intValue++
        }
    }

    // A selectedTeam that is not among the enabled clubs gives null, so the other filters apply
    // instead.
    val selectedClub = clubs.firstOrNull { it.key == state.selectedTeam }
    // No selected club gives an empty list, and so an empty highlights map.
    val clubEntries = selectedClub?.let { clubChannels[it.key] } ?: emptyList()
    // Channel url to club hit, used to swap the guide cell for a match cell. If two entries share
    // a url, the later one wins, because associate keeps the last value for a key.
    val highlights = remember(clubEntries) {
        clubEntries.associate { it.first.url to it.second }
    }

    // Filters apply in fixed precedence: club, then favourites (matched by backendId), then group,
    // then everything. For example, with an enabled club selected and showFavorites true, the
    // club's matches are shown.
    val visibleChannels = when {
        selectedClub != null -> clubEntries.map { it.first }
        state.showFavorites -> channels.filter { favorites.contains(it.backendId) }
        state.selectedGroup != null -> channels.filter { it.group == state.selectedGroup }
        else -> channels
    }

    // With no channels in the active source, only a hint is shown and the function returns before
    // the focus requesters and lists are created. A filter that leaves nothing is handled later by
    // EmptyGroupMessage instead.
    if (channels.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Noch keine Sender — richte unter Einstellungen eine Quelle ein.",
                color = VelrevelColors.INSTANCE.textMuted.color,
                fontSize = 15.sp,
                fontFamily = AppFontFamily
            )
        }
        return
    }

    // groupFocus is shared by all filter rows, channelListFocus is the target of the Right key,
    // and currentChannelFocus belongs to the row of the playing channel.
    val groupFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val currentChannelFocus = remember { FocusRequester() }
    val channelListState = rememberLazyListState()

    val current = state.currentChannel
    // The index is taken within the filtered list and matched by url. It is null when nothing
    // plays or when the playing channel is filtered out, for example when it sits in "News" while
    // "Sport" is selected.
    val currentIndex = if (current != null) {
        visibleChannels.indexOfFirst { it.url == current.url }.takeIf { it >= 0 }
    } else {
        null
    }

    // Remembered, so the automatic jump to the playing channel happens once for as long as this
    // screen stays composed.
    var initialFocusDone by remember { mutableStateOf(false) }

    // This runs on first composition and whenever the group or favourites filter changes. The list
    // goes back to the top only when the playing channel is not in the new list; otherwise the
    // effect below positions it.
    LaunchedEffect(state.selectedGroup, state.showFavorites) {
        if (currentIndex == null) {
            channelListState.scrollToItem(0)
        }
    }

    // Jump to the playing channel once, or again whenever the state asks for it
    LaunchedEffect(currentIndex, visibleChannels.size, state.focusCurrentChannel) {
        // Trace: on first composition with currentIndex 5, the list scrolls to 5, focuses that
        // row, sets the flag and clears the request. If currentIndex later becomes 7 with no
        // request, the effect returns. Setting state.focusCurrentChannel to true changes a key and
        // runs the jump again.
        if (currentIndex == null || (!state.focusCurrentChannel && initialFocusDone)) {
            return@LaunchedEffect
        }
        channelListState.scrollToItem(currentIndex)
        // requestFocus throws when the requester is not yet attached to a composed node, so a
        // failed focus is ignored while the scroll still takes effect.
        runCatching { currentChannelFocus.requestFocus() }
        initialFocusDone = true
        // Clearing the request lets a later request flip the key again and rerun this effect.
        state.focusCurrentChannel = false
    }

    // Right key on a group moves focus into the channel list
    val groupKeyModifier = if (visibleChannels.isEmpty()) {
        // With an empty channel list there is nothing to focus, so Right keeps its default focus
        // search.
        Modifier
    } else {
        Modifier.onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                // The key event is consumed only when the focus move succeeded; otherwise it
                // passes on to default handling.
                runCatching { channelListFocus.requestFocus() }.isSuccess
            } else {
                false
            }
        }
    }

    val groupListState = rememberLazyListState()
    // The left column has a fixed width of 264 dp, and the channel column takes the remaining
    // width through weight(1f).
    Row(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .width(264.dp)
                .fillMaxHeight(),
            state = groupListState,
            contentPadding = PaddingValues(start = 28.dp, top = 4.dp, end = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            item {
                AllChannelsHeader(state, channels, groupKeyModifier, groupFocus).renderItem(this)
            }
            // The favourites filter is offered only for the Dispatcharr source, since the
            // favourite ids come from state.dispatcharr.
            if (isDispatcharr) {
                item {
                    FavoritesHeader(state, groupKeyModifier, groupFocus, favoritesState).renderItem(this)
                }
            }
            // Club rows are keyed by club key; the catalog filter keeps one row per catalog entry.
            items(clubs.size, key = { clubs[it].key }) { index ->
                // Each club row recomputes its live and upcoming badge when its entries change or
                // the minute tick advances, so badges stay current without guide updates.
                ItemsContent(clubs, clubChannels, state, groupKeyModifier, groupFocus, tick).renderItem(this, index)
            }
            // Gap separating the club rows from the group rows.
            item {
                Spacer(Modifier.height(12.dp))
            }
            // Group names are already distinct, so they can serve directly as lazy list keys.
            items(groups.size, key = { groups[it] }) { index ->
                LazyItemsContent(groups, channels, state, groupKeyModifier, groupFocus).renderItem(this, index)
            }
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            state = channelListState,
            contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 40.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This message is added in addition to the items call below, which adds nothing for an
            // empty list.
            if (visibleChannels.isEmpty()) {
                item {
                    EmptyGroupMessage(selectedClub, state).renderEmptyMessage()
                }
            }
            // Lazy list keys must be unique: url plus name, and for a repeat of an earlier visible
            // entry with the same url and name, its position as well.
            items(visibleChannels.size, key = { i ->
                val c = visibleChannels[i]
                val first = visibleChannels.indexOfFirst { it.url == c.url && it.name == c.name }
                if (first == i) c.url + c.name else Pair(c.url + c.name, i)
            }) { index ->
                IndexedItemContent(
                    visibleChannels, channels, channelListFocus, currentIndex, currentChannelFocus, state,
                    highlights, isDispatcharr, epgVersion, groupFocus, favoritesState
                ).renderItem(this, index)
            }
        }
    }
}

/** The favourites set behind the collected favourites flow. */
@Suppress("UNCHECKED_CAST")
internal fun readFavoriteIds(state: State<*>): Set<Int> = state.value as Set<Int>

/**
 * Filter row for the left column. Focusing it calls onSelect unless skipSelectOnFocus returns
 * true, and clicking calls onSelect too. The right end shows the count, or a badge when status
 * carries a non-NONE urgency.
 */
@Composable
internal fun GroupItem(
    label: String,
    count: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    status: ChannelController.TeamSignal? = null,
    skipSelectOnFocus: () -> Boolean = { false },
    onSelect: () -> Unit
) {
    Surface(
        onClick = onSelect,
        modifier = modifier
            .fillMaxWidth()
            // Focusing a group selects it right away
            .onFocusChanged {
                // The skip lambda is evaluated at each focus change, so the caller decides at that
                // moment whether focusing should also select.
                if (it.isFocused && !skipSelectOnFocus()) {
                    onSelect()
                }
            },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) VelrevelColors.INSTANCE.transparentTint.color else Color.Transparent,
            contentColor = if (selected) VelrevelColors.INSTANCE.highlight.color else VelrevelColors.INSTANCE.textDim.color,
            focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContentColor = VelrevelColors.INSTANCE.shadow.color
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Optional leading slot, such as a crest; the spacer is added only when the slot is
            // present.
            if (leading != null) {
                leading()
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = AppFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(8.dp))
            // A null status counts as NONE, so the plain channel count is shown.
            val liveStatus = status?.urgency ?: ChannelController.Urgency.NONE
            if (liveStatus == ChannelController.Urgency.NONE) {
                Text(
                    text = count.toString(),
                    fontSize = 12.sp,
                    fontFamily = AppFontFamily
                )
            } else {
                // A 999 dp corner radius exceeds half the badge height, which gives fully round
                // ends.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(VelrevelColors.INSTANCE.backgroundDeep.color.copy(alpha = 0.92f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // status!! cannot fail here: a null status maps to NONE above, so a non-NONE
                    // urgency implies status is set. LIVE shows "läuft", and any other urgency
                    // shows the kick-off time.
                    Text(
                        text = if (liveStatus == ChannelController.Urgency.LIVE) "läuft" else formatClock(status!!.kickOff),
                        color = if (liveStatus == ChannelController.Urgency.LIVE) VelrevelColors.INSTANCE.liveRed.color else VelrevelColors.INSTANCE.highlight.color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = AppFontFamily
                    )
                }
            }
        }
    }
}

/**
 * One channel line in the right list: number, logo, name with optional star, then a club match
 * cell or the guide cell in the remaining width, and a dot when playing. onLongClick is passed
 * straight to Surface.
 */
@Composable
internal fun ChannelRow(
    channel: Channel,
    number: Int,
    modifier: Modifier = Modifier,
    nowNext: NowNext,
    highlight: ChannelController.TeamHit? = null,
    playing: Boolean,
    favorite: Boolean,
    epgVersion: Long,
    onLongClick: (() -> Unit)?,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (playing) VelrevelColors.INSTANCE.transparentTint.color else VelrevelColors.INSTANCE.surface.color,
            contentColor = VelrevelColors.INSTANCE.textLight.color,
            focusedContainerColor = VelrevelColors.INSTANCE.accentAlt.color,
            focusedContentColor = VelrevelColors.INSTANCE.textLight.color
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, VelrevelColors.INSTANCE.highlight.color),
                shape = RoundedCornerShape(12.dp)
            )
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 40 dp number column keeps logos and names aligned across rows.
            Text(
                text = number.toString(),
                modifier = Modifier.width(40.dp),
                color = if (playing) VelrevelColors.INSTANCE.highlight.color else VelrevelColors.INSTANCE.textMuted.color,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFontFamily
            )
            LogoTile(channel)
            Spacer(Modifier.width(14.dp))
            // The fixed 230 dp name block makes the guide column start at the same x in every row.
            // Inside it, weight(1f, fill = false) lets a long name shrink to leave room for the
            // star without stretching short names.
            Row(
                modifier = Modifier.width(230.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = channel.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (playing) VelrevelColors.INSTANCE.highlight.color else VelrevelColors.INSTANCE.textLight.color,
                    fontSize = 16.sp,
                    fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = AppFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (favorite) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "★",
                        color = VelrevelColors.INSTANCE.highlight.color,
                        fontSize = 13.sp
                    )
                }
            }
            Spacer(Modifier.width(24.dp))
            // A club match takes the place of the normal guide text for channels in highlights.
            if (highlight != null) {
                HighlightCell(highlight, Modifier.weight(1f))
            } else {
                EpgCell(nowNext, Modifier.weight(1f))
            }
            if (playing) {
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(VelrevelColors.INSTANCE.highlight.color)
                )
            }
        }
    }
}

/**
 * A 30 dp box holding a 20 dp crest image. When liveStatus is not NONE, a ring is drawn first, so
 * it sits behind the image.
 */
@Composable
internal fun Crest(
    club: TeamFilter,
    state: ChannelController,
    liveStatus: ChannelController.Urgency = ChannelController.Urgency.NONE
) {
    Box(
        modifier = Modifier.size(30.dp),
        contentAlignment = Alignment.Center
    ) {
        if (liveStatus != ChannelController.Urgency.NONE) {
            // The transition exists only while the club has a status, and it loops the phase from
            // 0 to 1 every 2000 ms, restarting from 0.
            val phase by rememberInfiniteTransition(label = "crest-pulse").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 2000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "phase"
            )
            val ringColor = if (liveStatus == ChannelController.Urgency.LIVE) {
                VelrevelColors.INSTANCE.liveRed.color
            } else {
                VelrevelColors.INSTANCE.highlight.color
            }
            // Expanding, fading ring around the crest
            Canvas(modifier = Modifier.fillMaxSize()) {
                // progress = min(phase, 0.75) / 0.75. At phase 0.375, progress is 0.5, alpha is
                // 0.425 and the radius is 0.415 of 30 dp, about 12.5 dp. From phase 0.75 on, alpha
                // is 0, which leaves a 500 ms pause between pulses; the radius grows from 10.2 dp
                // to 14.7 dp.
                val progress = phase.coerceAtMost(0.75f) / 0.75f
                drawCircle(
                    color = ringColor.copy(alpha = (1f - progress) * 0.85f),
                    radius = size.minDimension * (progress * 0.15f + 0.34f),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
        // The crest is read from the app assets by club key; while it loads or if it is missing, a
        // shield in the club colours is drawn instead.
        SubcomposeAsyncImage(
            model = "file:///android_asset/crests/" + club.key + ".png",
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            loading = { ShieldFallback(club) },
            error = { ShieldFallback(club) },
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.High
        )
    }
}

@Composable
private fun ShieldFallback(club: TeamFilter) {
    // The shield outline starts at the top centre, runs straight down both sides to 55% of the
    // height, then curves to a point at the bottom centre.
    Canvas(modifier = Modifier.size(18.dp)) {
        val width = size.width
        val height = size.height
        val shield = Path()
        shield.moveTo(width * 0.5f, 0f)
        shield.lineTo(width, height * 0.18f)
        shield.lineTo(width, height * 0.55f)
        shield.cubicTo(width, height * 0.82f, width * 0.75f, height * 0.95f, width * 0.5f, height)
        shield.cubicTo(width * 0.25f, height * 0.95f, 0f, height * 0.82f, 0f, height * 0.55f)
        shield.lineTo(0f, height * 0.18f)
        shield.close()
        drawPath(shield, club.primary.color)
        // Stripe across the middle, kept inside the shield
        clipPath(shield) {
            drawRect(
                color = club.secondary.color,
                topLeft = Offset(0f, 0.42f * height),
                size = Size(width, height * 0.16f)
            )
        }
    }
}

@Composable
private fun LogoTile(channel: Channel) {
    // The first letters of at most the first two words give the initials, so "Das Erste HD" gives
    // "DE". Empty pieces from repeated spaces are filtered first, so first() never sees an empty
    // word, and a blank name gives empty initials.
    val initials = channel.name.split(" ")
        .filter { !it.isBlank() }
        .take(2)
        .map { it.first() }
        .joinToString("")
        .uppercase()

    Box(
        modifier = Modifier.size(52.dp, 40.dp),
        contentAlignment = Alignment.Center
    ) {
        // Without a logo url, no image load is started and the initials are shown directly.
        if (channel.logo.isNotEmpty()) {
            SubcomposeAsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = { LogoInitials(initials) },
                error = { LogoInitials(initials) },
                contentScale = ContentScale.Fit
            )
        } else {
            LogoInitials(initials)
        }
    }
}

@Composable
private fun LogoInitials(initials: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initials,
            color = VelrevelColors.INSTANCE.textMuted.color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily
        )
    }
}

@Composable
private fun HighlightCell(highlight: ChannelController.TeamHit, modifier: Modifier = Modifier) {
    // The time is read during composition, so the running label changes only when this row
    // recomposes. The start is inclusive and the stop exclusive.
    val programme = highlight.programme
    val now = System.currentTimeMillis()
    val running = programme.start <= now && now < programme.stop
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = programme.title,
                modifier = Modifier.weight(1f, fill = false),
                color = VelrevelColors.INSTANCE.textLight.color,
                fontSize = 14.sp,
                fontFamily = AppFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = if (running) "läuft" else "ab " + formatClock(programme.start),
                color = if (running) VelrevelColors.INSTANCE.highlight.color else VelrevelColors.INSTANCE.textDim.color,
                fontSize = 12.sp,
                fontWeight = if (running) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = AppFontFamily
            )
        }
        Spacer(Modifier.height(6.dp))
        // Shows the match time span, plus the number of further matches when highlight.further is
        // above zero.
        Text(
            text = formatClock(programme.start) + "–" + formatClock(programme.stop) +
                (if (highlight.further > 0) "  ·  +" + highlight.further + " weitere" else ""),
            color = VelrevelColors.INSTANCE.textMuted.color,
            fontSize = 12.sp,
            fontFamily = AppFontFamily
        )
    }
}

@Composable
private fun EpgCell(nowNext: NowNext, modifier: Modifier = Modifier) {
    // A placeholder title counts as no programme, which leaves the whole cell empty; the next
    // programme is shown only when a current one exists.
    val now = nowNext.now?.takeUnless { isPlaceholderTitle(it.title) }
    Column(modifier = modifier) {
        if (now != null) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = now.title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = VelrevelColors.INSTANCE.textLight.color,
                    fontSize = 14.sp,
                    fontFamily = AppFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = formatClock(now.start) + "–" + formatClock(now.stop),
                    color = VelrevelColors.INSTANCE.textMuted.color,
                    fontSize = 12.sp,
                    fontFamily = AppFontFamily
                )
            }
            // Share of the running programme that has already passed
            val progress = ((System.currentTimeMillis() - now.start).toFloat() /
                (now.stop - now.start).coerceAtLeast(1L)).coerceIn(0f, 1f)
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(VelrevelColors.INSTANCE.borderGray.color)
            ) {
                // The bar width is the elapsed share: for a programme from 20:00 to 21:00 at
                // 20:15, progress is 0.25. Clamping to 0 to 1 covers times before the start or
                // after the stop, and the length floor of 1 ms avoids division by zero.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(2.dp)
                        .background(VelrevelColors.INSTANCE.highlight.color)
                )
            }
            // The next programme is hidden when it is a placeholder or repeats the current title.
            val next = nowNext.next?.takeUnless { isPlaceholderTitle(it.title) || it.title == now.title }
            if (next != null) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "danach: " + next.title,
                    color = VelrevelColors.INSTANCE.textMuted.color,
                    fontSize = 12.sp,
                    fontFamily = AppFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Gives a 24-hour hour:minute string in the device's default time zone; a new formatter is created
 * on each call.
 */
private fun formatClock(millis: Long): String {
    return SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(millis))
}
