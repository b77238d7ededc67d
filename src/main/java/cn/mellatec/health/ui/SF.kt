/*
 * Resolves string icon names in dotted form to Compose ImageVectors, so UI code can ask for an
 * icon by name rather than by type. Each request goes through icon(). It returns the hand-drawn
 * pills vector for "pills". Otherwise it looks the name up in the table, then tries the name with
 * a trailing ".fill" removed, then returns a rounded circle. The table and the fallback are built
 * once, when the object is first used, while the pills vector is built on its first read.
 */
package cn.mellatec.health.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * SF Symbol name → Material icon mapping.
 *
 * Names without an entry are retried without a ".fill" suffix and otherwise
 * fall back to a plain circle.
 */
object SF {
    /**
     * Keys must match exactly and are case-sensitive, since icon() does no normalisation beyond
     * removing ".fill". Several keys share one icon: "sunrise" and "sunset" both give
     * Outlined.WbTwilight, and "figure.yoga" and "figure.flexibility" both give SelfImprovement.
     * The icon therefore cannot be mapped back to a single name. If a key were listed twice, mapOf
     * would keep the later pair. Adding a ".fill" key changes what that name returns, because an
     * exact hit is chosen before the suffix-stripped form is tried.
     */
    private val map: Map<String, ImageVector> = mapOf(
        "waveform.path.ecg" to Icons.Rounded.MonitorHeart,
        "leaf.fill" to Icons.Rounded.Spa,
        "applewatch" to Icons.Rounded.Watch,
        "note.text" to Icons.AutoMirrored.Rounded.Notes,
        "person.crop.circle" to Icons.Rounded.AccountCircle,

        "mic.fill" to Icons.Rounded.Mic,
        "arrow.up" to Icons.Rounded.ArrowUpward,
        "xmark" to Icons.Rounded.Close,
        "magnifyingglass" to Icons.Rounded.Search,
        "square.and.pencil" to Icons.Rounded.EditNote,
        "trash" to Icons.Outlined.Delete,

        // Chevrons / arrows
        "chevron.right" to Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        "chevron.down" to Icons.Rounded.KeyboardArrowDown,
        "chevron.up" to Icons.Rounded.KeyboardArrowUp,
        "chevron.left" to Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
        "chevron.up.chevron.down" to Icons.Rounded.UnfoldMore,
        "arrow.right" to Icons.AutoMirrored.Rounded.ArrowForward,
        "arrow.clockwise" to Icons.Rounded.Refresh,
        "arrow.uturn.backward" to Icons.AutoMirrored.Rounded.Undo,
        "arrow.triangle.2.circlepath" to Icons.Rounded.Autorenew,

        "heart.fill" to Icons.Rounded.Favorite,
        "heart" to Icons.Outlined.FavoriteBorder,
        "heart.circle" to Icons.Outlined.FavoriteBorder,
        "drop.fill" to Icons.Rounded.WaterDrop,
        "drop" to Icons.Outlined.WaterDrop,
        "flame" to Icons.Outlined.LocalFireDepartment,
        "flame.fill" to Icons.Rounded.LocalFireDepartment,
        "target" to Icons.Rounded.TrackChanges,
        "moon.fill" to Icons.Rounded.DarkMode,
        "moon.stars" to Icons.Outlined.Bedtime,
        "moon.zzz.fill" to Icons.Rounded.Bedtime,
        "sun.max" to Icons.Outlined.WbSunny,
        "sun.max.fill" to Icons.Rounded.WbSunny,
        "sunrise" to Icons.Outlined.WbTwilight,
        "sunrise.fill" to Icons.Rounded.WbTwilight,
        "sunset" to Icons.Outlined.WbTwilight,
        "sunset.fill" to Icons.Rounded.WbTwilight,
        "circle" to Icons.Outlined.Circle,
        "capsule" to Icons.Rounded.Medication,
        "bandage" to Icons.Outlined.Healing,
        "bandage.fill" to Icons.Rounded.Healing,
        "scalemass.fill" to Icons.Rounded.MonitorWeight,
        "bubble.left.and.bubble.right" to Icons.Outlined.Forum,
        "bubble.left.and.bubble.right.fill" to Icons.Rounded.Forum,
        "dumbbell.fill" to Icons.Rounded.FitnessCenter,
        "eyedropper" to Icons.Rounded.Colorize,
        "humidity" to Icons.Rounded.Air,
        "text.bubble.fill" to Icons.Rounded.ChatBubble,
        "doc.text.fill" to Icons.Rounded.Description,
        "pills.circle" to Icons.Rounded.Medication,

        "face.smiling" to Icons.Outlined.SentimentSatisfied,
        "photo.on.rectangle" to Icons.Rounded.PhotoLibrary,
        "camera.fill" to Icons.Rounded.PhotoCamera,
        "folder.fill" to Icons.Rounded.Folder,
        "bell" to Icons.Outlined.Notifications,
        "bell.badge.fill" to Icons.Rounded.NotificationsActive,
        "bell.fill" to Icons.Rounded.Notifications,
        "doc.text" to Icons.Outlined.Description,
        "checkmark" to Icons.Rounded.Check,
        "checkmark.circle.fill" to Icons.Rounded.CheckCircle,
        "checkmark.circle" to Icons.Outlined.CheckCircle,
        "exclamationmark.triangle.fill" to Icons.Rounded.Warning,
        "exclamationmark.triangle" to Icons.Outlined.WarningAmber,

        "arrow.down" to Icons.Rounded.ArrowDownward,
        "arrow.down.right" to Icons.Rounded.SouthEast,
        "arrow.up.right" to Icons.Rounded.NorthEast,
        "book.closed.fill" to Icons.AutoMirrored.Rounded.MenuBook,
        "calendar" to Icons.Rounded.CalendarMonth,
        "camera.viewfinder" to Icons.Rounded.CenterFocusWeak,
        "carrot" to Icons.Outlined.Eco,
        "carrot.fill" to Icons.Rounded.Eco,
        "checkmark.seal.fill" to Icons.Rounded.Verified,
        "cross.case" to Icons.Outlined.MedicalServices,
        "cross.case.fill" to Icons.Rounded.MedicalServices,
        "doc.badge.plus" to Icons.Rounded.NoteAdd,
        "doc.text.magnifyingglass" to Icons.Rounded.FindInPage,
        "ellipsis.circle" to Icons.Outlined.MoreHoriz,
        "equal.circle.fill" to Icons.Rounded.DragHandle,
        "exclamationmark.circle" to Icons.Outlined.ErrorOutline,
        "exclamationmark.circle.fill" to Icons.Rounded.Error,
        "figure.badminton" to Icons.Rounded.SportsTennis,
        "figure.dance" to Icons.Rounded.Nightlife,
        "figure.flexibility" to Icons.Rounded.SelfImprovement,
        "figure.jumprope" to Icons.Rounded.SportsGymnastics,
        "figure.mixed.cardio" to Icons.Rounded.DirectionsRun,
        "figure.outdoor.cycle" to Icons.AutoMirrored.Rounded.DirectionsBike,
        "figure.pool.swim" to Icons.Rounded.Pool,
        "figure.run" to Icons.AutoMirrored.Rounded.DirectionsRun,
        "figure.stairs" to Icons.Rounded.Stairs,
        "figure.taichi" to Icons.Rounded.SportsMartialArts,
        "figure.walk" to Icons.AutoMirrored.Rounded.DirectionsWalk,
        "figure.yoga" to Icons.Rounded.SelfImprovement,
        "fork.knife" to Icons.Rounded.Restaurant,
        "globe.asia.australia" to Icons.Rounded.Public,
        "hand.raised" to Icons.Outlined.PanTool,
        "heart.text.square" to Icons.Outlined.MonitorHeart,
        "heart.text.square.fill" to Icons.Rounded.MonitorHeart,
        "info.circle" to Icons.Outlined.Info,
        "info.circle.fill" to Icons.Rounded.Info,
        "leaf" to Icons.Outlined.Spa,
        "leaf.circle.fill" to Icons.Rounded.Spa,
        "lightbulb.fill" to Icons.Rounded.Lightbulb,
        "list.bullet" to Icons.AutoMirrored.Rounded.List,
        "list.bullet.clipboard" to Icons.Rounded.Assignment,
        "list.bullet.rectangle" to Icons.AutoMirrored.Rounded.ListAlt,
        "lock.fill" to Icons.Rounded.Lock,
        "minus.circle.fill" to Icons.Rounded.RemoveCircle,
        "pause.circle" to Icons.Outlined.PauseCircle,
        "pencil" to Icons.Rounded.Edit,
        "person" to Icons.Rounded.Person,
        "person.crop.square" to Icons.Rounded.AccountBox,
        "phone.fill" to Icons.Rounded.Phone,
        "iphone" to Icons.Rounded.Smartphone,
        "stethoscope" to Icons.Rounded.MedicalServices,
        "pills" to Icons.Outlined.Medication,
        "pills.fill" to Icons.Rounded.Medication,
        "plus" to Icons.Rounded.Add,
        "plus.circle" to Icons.Outlined.AddCircleOutline,
        "plus.circle.fill" to Icons.Rounded.AddCircle,
        "shoeprints.fill" to Icons.AutoMirrored.Rounded.DirectionsWalk,
        "sparkles" to Icons.Rounded.AutoAwesome,
        "stop.fill" to Icons.Rounded.Stop,
        "moon" to Icons.Outlined.DarkMode,
        "takeoutbag.and.cup.and.straw" to Icons.Rounded.Fastfood,
        "waveform" to Icons.Rounded.GraphicEq,
        "waveform.path" to Icons.Rounded.GraphicEq,
        "wifi.exclamationmark" to Icons.Rounded.WifiOff,
        "clock" to Icons.Outlined.Schedule,
        "camera" to Icons.Outlined.PhotoCamera,
        "minus" to Icons.Rounded.Remove,
        "plus.small" to Icons.Rounded.Add,
        "chart.bar" to Icons.Outlined.BarChart,
        "chart.line.uptrend.xyaxis" to Icons.Rounded.ShowChart,
        "shield" to Icons.Outlined.Shield,
        "shield.lefthalf.filled" to Icons.Rounded.Shield,
        "calendar.badge.clock" to Icons.Rounded.EventRepeat,
        "calendar.badge.plus" to Icons.Rounded.EditCalendar,
        "cart" to Icons.Outlined.ShoppingCart,
        "fork.knife.circle" to Icons.Rounded.Restaurant,
        "nosign" to Icons.Rounded.DoNotDisturb,
        "hand.thumbsup" to Icons.Outlined.ThumbUp,
        "speedometer" to Icons.Rounded.Speed,
        "gauge" to Icons.Rounded.Speed,
        "arrow.up.circle.fill" to Icons.Rounded.ArrowCircleUp,
        "square.and.arrow.down" to Icons.Rounded.Download,
        "link" to Icons.Rounded.Link,
        "slider.horizontal.3" to Icons.Rounded.Tune,
        "pause.circle.fill" to Icons.Rounded.PauseCircle,
        "play.circle" to Icons.Outlined.PlayCircle,
        "heart.fill.circle" to Icons.Rounded.Favorite,
    )

    /** Fallback for names without a mapping. */
    private val UNKNOWN = Icons.Rounded.Circle

    /**
     * Lookup takes three steps in order. For example, "drop.fill" hits its own entry and gives
     * Rounded.WaterDrop. "person.fill" has no entry, so it is retried as "person" and gives
     * Rounded.Person. "mic" misses and falls to UNKNOWN, because only ".fill" is ever removed and
     * none is ever added, so the "mic.fill" entry is not found. removeSuffix strips one trailing
     * ".fill" only, and returns the name unchanged when the suffix is absent, which makes the
     * second lookup repeat the first for such names. "pills" is checked before the table, so that
     * name always yields the drawn glyph below.
     */
    fun icon(name: String): ImageVector =
        if (name == "pills") pills
        else map[name] ?: map[name.removeSuffix(".fill")] ?: UNKNOWN

    /** A capsule-and-tablet glyph drawn inline as stroked paths. */
    val pills: ImageVector by lazy {
        // The viewport is 24 by 24 units at 24dp, so one path unit equals 1dp at the default size.
        // fillAlpha 0 leaves only the 1.9-wide round-capped black stroke visible. The path has
        // four subpaths. The first is a capsule tilted 45 degrees: two parallel sides, offset 6.5
        // in each axis, joined by arcs of radius 3.3. Each arc is a half circle, since its chord
        // from (10.17,6.17) to (14.83,10.83) is about 6.6 long, twice the radius. The second is a
        // line across the capsule's middle, perpendicular to its sides. The third is a tablet
        // circle of radius 4.5 around roughly (18,17.5). Its end x is 17.99 rather than 18 because
        // an SVG arc whose endpoints coincide is skipped, and the large-arc flag then sweeps
        // almost the full circle. The fourth is the tablet's score line at y 17.5, running from
        // 13.5 to 22.5, which is 18 minus and plus the 4.5 radius. By default, Kotlin's lazy
        // builds the vector once under a lock and returns the same instance on every later read.
        ImageVector.Builder(
            name = "pills",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
            .addPath(
                pathData = PathParser().parsePathString(
                    "M3.67,12.67 L10.17,6.17 A3.3,3.3 0 0 1 14.83,10.83 L8.33,17.33 A3.3,3.3 0 0 1 3.67,12.67 Z " +
                        "M6.92,9.42 L11.58,14.08 " +
                        "M18,13 A4.5,4.5 0 1 1 17.99,13 Z " +
                        "M13.5,17.5 L22.5,17.5",
                ).toNodes(),
                fillAlpha = 0f,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()
    }
}
