/*
 * Translates German UI strings into English at runtime and keeps the chosen app language in shared
 * preferences. setMode stores the choice and bumps a Compose state counter. mode reads the stored
 * choice back on every call, and languageTag turns it, or the device locale in system mode, into
 * "de" or "en"; locale and text both build on that tag. text first looks for the exact string in
 * the ENGLISH table, then tries a list of regex patterns for strings with numbers or names in
 * them, and otherwise returns the German input. Calls without a context argument only see the
 * stored choice once initialize or setMode has supplied a context; before that they behave as
 * system mode.
 */
package net.talsano.core.ui

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.util.Locale

/**
 * German is the app's source language. [text] returns the English translation
 * when English is the active language and falls back to the German text otherwise.
 */
object AppI18n {
    /**
     * Name of the SharedPreferences file that holds the language choice. mode and setMode both
     * open it by this name, so any other code that opens the same file sees the same entries, and
     * KEY_LANGUAGE must not collide with another key in it.
     */
    private const val PREFS = "talsano_appearance"
    /**
     * Key under which setMode stores mode.storageValue as a string and mode reads it back.
     * Renaming it hides every choice stored under the old key, so mode would get null and leave
     * the outcome to AppLanguageMode.fromStorage.
     */
    private const val KEY_LANGUAGE = "language_mode"

    @Volatile private var applicationContext: Context? = null

    // Bumped by setMode; languageTag reads it, so every screen that composed a text follows a change.
    private val languageChanges = mutableIntStateOf(0)

    /**
     * Must run before any call that relies on the default context; until then the stored language
     * is ignored and the device locale decides, unless setMode runs first.
     */
    fun initialize(context: Context) {
        // Only the application context is kept, so passing an Activity does not tie this singleton
        // to that Activity's lifetime.
        applicationContext = context.applicationContext
    }

    /**
     * Reads the stored mode afresh on every call and caches nothing, so a value written by setMode
     * is seen by the next call in the same process. This function does not read languageChanges,
     * so a composable that only calls mode() is not recomposed by setMode, while one that calls
     * languageTag, locale or text is.
     */
    fun mode(context: Context? = applicationContext): AppLanguageMode {
        // Without a context there is no preferences file to read, so the device language decides,
        // just as for a stored SYSTEM choice.
        if (context == null) return AppLanguageMode.SYSTEM
        // Every context of the app opens the same named file, and MODE_PRIVATE keeps it private to
        // the app. getString yields null when setMode has never stored a value.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null)
        // AppLanguageMode.fromStorage turns the raw string, including null or an unrecognised
        // value, into a mode.
        return AppLanguageMode.fromStorage(stored)
    }

    /**
     * Stores the choice. Strings that text() has already returned keep their language, but the
     * screens that looked them up while composing are composed again and look them up anew.
     */
    fun setMode(context: Context, mode: AppLanguageMode) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next mode() call already returns the new choice. The application context is used so
        // that the same file is opened whichever context the caller passed.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, mode.storageValue).apply()
        // Setting the default context here lets text and languageTag honour the new choice even if
        // initialize was never called.
        applicationContext = context.applicationContext
        // The bump comes after the preference write, so when Compose recomposes the scopes that
        // read languageChanges, their calls to languageTag already find the new mode. The
        // counter's value carries no meaning and only its change is observed. Example: a change
        // from 2 to 3 invalidates each composition scope that called text, locale or languageTag
        // while composing.
        languageChanges.intValue++
    }

    /**
     * Returns only "de" or "en". mode is resolved first, then also reads languageChanges.intValue
     * and throws the value away. During composition that read subscribes the caller to the bump in
     * setMode; outside composition it has no effect. An explicit context argument overrides the
     * stored default context.
     */
    fun languageTag(context: Context? = applicationContext): String = when (mode(context).also { languageChanges.intValue }) {
        // A stored German or English choice ignores the device locale completely.
        AppLanguageMode.GERMAN -> "de"
        AppLanguageMode.ENGLISH -> "en"
        // In SYSTEM mode, every device language other than German maps to English, since English
        // is the only translation. Examples: a default locale of de_AT gives "de", fr_FR gives
        // "en" and en_US gives "en". Locale.getDefault() is read on each call and is not linked to
        // languageChanges, so a new device language reaches a screen only when that screen is
        // composed again for some other reason.
        AppLanguageMode.SYSTEM -> if (Locale.getDefault().language.equals("de", ignoreCase = true)) "de" else "en"
    }

    /**
     * Follows languageTag: "en" yields Locale.ENGLISH, and "de", the only other possible tag,
     * yields Locale.GERMANY, which is German with country DE. Because it goes through languageTag,
     * a composable that calls it while composing is also recomposed after setMode.
     */
    fun locale(context: Context? = applicationContext): Locale =
        if (languageTag(context) == "en") Locale.ENGLISH else Locale.GERMANY

    /**
     * The argument must be the exact German string used as the key. The result is never null, and
     * input with no translation comes back unchanged in either language. The optional context
     * works as in languageTag and decides which stored mode applies.
     */
    fun text(german: String, context: Context? = applicationContext): String {
        // In German mode, or in SYSTEM mode on a German device, the input is returned with no
        // lookup, because the German text is already the displayed text.
        if (languageTag(context) != "en") return german
        // Exact, case-sensitive lookup, so punctuation, trailing periods and characters such as
        // "…" must match. Example: "Der Route weiter folgen." and "Der Route weiter folgen" are
        // separate keys, and "der route weiter folgen" matches neither.
        ENGLISH[german]?.let { return it }
        // Only reached when the table has no entry, so a string that is both a key and a pattern
        // match gets the table value. Example: "Gespeichert" hits the table as "Saved", while
        // "Gespeichert (3)" misses it and the pattern yields "Saved (3)".
        dynamicEnglish(german)?.let { return it }
        // Fallback for strings that neither the table nor any pattern covers: an English user sees
        // the German text rather than an empty value. Adding a translation means adding a table
        // entry or a pattern; no caller has to change.
        return german
    }

    /**
     * Translates German strings that carry numbers, names or other runtime values. The patterns
     * are tried in the order written, and the first full match wins. Each Regex is built when its
     * line is reached, so a string that matches nothing is tested against all eighteen. Captured
     * values are copied into the English text as they are: numbers are never parsed, so leading
     * zeros and long digit runs survive unchanged, and captured words are not looked up in
     * ENGLISH. Returns null when nothing matches.
     */
    private fun dynamicEnglish(value: String): String? {
        // matchEntire needs the whole string to match, so any extra text before or after, even a
        // trailing space, prevents a match. \d matches only the ASCII digits 0 to 9, so "1.200
        // ungelesen", with a thousands separator, is not translated.
        Regex("^(\\d+) ungelesen$").matchEntire(value)?.let {
            // Example: "12 ungelesen" gives "12 unread". groupValues[0] is the whole match, so the
            // first capture is at index 1.
            return "${it.groupValues[1]} unread"
        }
        // The part after " · " may be any non-empty text without a line break and is copied
        // untranslated. Example: "3 Fahrten · 42 km" gives "3 rides · 42 km". Only the word
        // "Fahrten" matches, so "1 Fahrt · 5 km" stays German.
        Regex("^(\\d+) Fahrten · (.+)$").matchEntire(value)?.let {
            // The separator is the middle dot with one space on each side, and it is kept
            // unchanged in the output.
            return "${it.groupValues[1]} rides · ${it.groupValues[2]}"
        }
        // Both counts must be present and in this order. Example: "5 Reaktionen · 2 Kommentare"
        // gives "5 reactions · 2 comments"; "5 Reaktionen" on its own matches no pattern and stays
        // German.
        Regex("^(\\d+) Reaktionen · (\\d+) Kommentare$").matchEntire(value)?.let {
            return "${it.groupValues[1]} reactions · ${it.groupValues[2]} comments"
        }
        // The suffix must match character for character, including the umlaut in "tatsächlich".
        // Example: "830 GPS-Punkte · tatsächlich gefahrene Strecke" gives "830 GPS points · actual
        // ridden track".
        Regex("^(\\d+) GPS-Punkte · tatsächlich gefahrene Strecke$").matchEntire(value)?.let {
            // The track wording is fixed text; only the count comes from the input.
            return "${it.groupValues[1]} GPS points · actual ridden track"
        }
        // Example: "17 POIs" gives "17 POIs", since the count is copied and the word is the same
        // in both languages. A bare "POI" is a table key, so it is returned by text before this
        // method is reached.
        Regex("^(\\d+) POIs$").matchEntire(value)?.let {
            return "${it.groupValues[1]} POIs"
        }
        // The parentheses are escaped so they match literally. Example: "Gespeichert (4)" gives
        // "Saved (4)", while "Gespeichert (vier)" has no digits and stays German.
        Regex("^Gespeichert \\((\\d+)\\)$").matchEntire(value)?.let {
            return "Saved (${it.groupValues[1]})"
        }
        // Needs the colon and at least one digit. Example: "Verbleibende Backup-Codes: 7" gives
        // "Remaining backup codes: 7"; the label without a number is its own key in ENGLISH.
        Regex("^Verbleibende Backup-Codes: (\\d+)$").matchEntire(value)?.let {
            return "Remaining backup codes: ${it.groupValues[1]}"
        }
        // The escaped final period is required. Example: "Karten-Cache auf 500 MB eingestellt."
        // gives "Map cache set to 500 MB.", but the same text without the period stays German.
        Regex("^Karten-Cache auf (\\d+) MB eingestellt\\.$").matchEntire(value)?.let {
            return "Map cache set to ${it.groupValues[1]} MB."
        }
        // "#" is a literal and the number must follow it directly. "Ticket #42 ist im
        // talsaNo-Backend angekommen." becomes "Ticket #42 reached the talsaNo backend.".
        Regex("^Ticket #(\\d+) ist im talsaNo-Backend angekommen\\.$").matchEntire(value)?.let {
            // The ticket number is copied as captured text, so "#007" stays "#007" in the English
            // result.
            return "Ticket #${it.groupValues[1]} reached the talsaNo backend."
        }
        // The name before " – " may be empty and is kept as written. The dash must be an en dash,
        // so a plain hyphen does not match. .* is greedy, so the last " – Foto <digits>" in the
        // string is taken as the suffix. Example: "Brunnen – Foto 3" gives "Brunnen – photo 3".
        Regex("^(.*) – Foto (\\d+)$").matchEntire(value)?.let {
            // The name is inserted untranslated, so a German place name stays as written inside
            // the English text.
            return "${it.groupValues[1]} – photo ${it.groupValues[2]}"
        }
        // Tried after the numbered variant, which cannot match this text because "öffnen" is not
        // digits. Example: "Brunnen – Foto öffnen" gives "Brunnen – open photo".
        Regex("^(.*) – Foto öffnen$").matchEntire(value)?.let {
            return "${it.groupValues[1]} – open photo"
        }
        // Only whole metres match. Example: "Fotos können nur bis 50 m Entfernung zum POI
        // hinzugefügt werden." gives "Photos can only be added within 50 m of the POI.", while a
        // value such as "50,5 m" leaves the sentence in German.
        Regex("^Fotos können nur bis (\\d+) m Entfernung zum POI hinzugefügt werden\\.$").matchEntire(value)?.let {
            return "Photos can only be added within ${it.groupValues[1]} m of the POI."
        }
        // Three counts and a free-text tail in a fixed order; the tail is copied untranslated.
        // Example: "Vorbereitet: 420 Routenpunkte · 12 Hinweise · 8 POIs · 18 km" gives "Prepared:
        // 420 route points · 12 maneuvers · 8 POIs · 18 km".
        Regex("^Vorbereitet: (\\d+) Routenpunkte · (\\d+) Hinweise · (\\d+) POIs · (.+)$").matchEntire(value)?.let {
            // The second count, labelled "Hinweise" in German, is rendered as maneuvers. All four
            // captures keep their positions in the output.
            return "Prepared: ${it.groupValues[1]} route points · ${it.groupValues[2]} maneuvers · ${it.groupValues[3]} POIs · ${it.groupValues[4]}"
        }
        // The accuracy text is captured up to the ". Bewege" that lets the fixed rest of the
        // sentence match, and it is inserted untranslated, so a German accuracy word stays German
        // inside the English sentence. Example: "Sensor-Genauigkeit: 2. Bewege das Smartphone …",
        // with the full fixed sentence, gives "Sensor accuracy: 2. If needed, …".
        Regex("^Sensor-Genauigkeit: (.+)\\. Bewege das Smartphone bei Bedarf mehrmals in einer liegenden Acht und halte es anschließend in Fahrtrichtung\\.$").matchEntire(value)?.let {
            // The English sentence is fixed text; only the accuracy value comes from the input.
            return "Sensor accuracy: ${it.groupValues[1]}. If needed, move the phone several times in a figure eight and then hold it in the direction of travel."
        }
        // The name sits between the German quotes „ and “ and must not be empty; the output
        // switches to the English quotes “ and ”. Example: "„Seerunde“ wird dauerhaft entfernt.
        // Diese Aktion kann nicht rückgängig gemacht werden." gives "“Seerunde” will be
        // permanently removed. This action cannot be undone."
        Regex("^„(.+)“ wird dauerhaft entfernt\\. Diese Aktion kann nicht rückgängig gemacht werden\\.$").matchEntire(value)?.let {
            return "“${it.groupValues[1]}” will be permanently removed. This action cannot be undone."
        }
        // Shares the quoted-name shape of the previous pattern but ends with different fixed text,
        // so no string can match both, and the order between them does not change any result.
        Regex("^„(.+)“ wird dauerhaft aus deinem talsaNo-Profil entfernt\\.$").matchEntire(value)?.let {
            return "“${it.groupValues[1]}” will be permanently removed from your talsaNo profile."
        }
        // Example: "„Morgenrunde“ und alle zugehörigen Trackpunkte werden unwiderruflich gelöscht.
        // Eine bereits daraus erstellte Tour bleibt bestehen." gives the English sentence with
        // “Morgenrunde” in English quotes. Its fixed ending also differs from the two quoted-name
        // patterns above, so at most one of the three can match a given string.
        Regex("^„(.+)“ und alle zugehörigen Trackpunkte werden unwiderruflich gelöscht\\. Eine bereits daraus erstellte Tour bleibt bestehen\\.$").matchEntire(value)?.let {
            return "“${it.groupValues[1]}” and all associated track points will be permanently deleted. A route already created from it will remain."
        }
        // Two numbers joined by an en dash with no spaces, then a third count. Example: "120–480 m
        // · 360 Hm" gives "120–480 m · 360 m ascent". A minus sign or a decimal point in any of
        // the numbers prevents the match, and the string stays German.
        Regex("^(\\d+)–(\\d+) m · (\\d+) Hm$").matchEntire(value)?.let {
            // "Hm" becomes "m ascent", while the range keeps its en dash and its unit.
            return "${it.groupValues[1]}–${it.groupValues[2]} m · ${it.groupValues[3]} m ascent"
        }
        // null makes text fall back to the German input.
        return null
    }

    /**
     * Exact German-to-English table that text checks before any pattern. It is built once, when
     * the object is first used, together with the other properties. When a German key is listed
     * more than once, mapOf keeps the value from the last pair, so a later entry replaces an
     * earlier one with the same key; editing a repeated key only takes effect at its last
     * occurrence. An entry whose English equals the German, such as "OK", gives the same output as
     * having no entry.
     */
    private val ENGLISH: Map<String, String> = mapOf(
        "Karte" to "Map",
        "Planen" to "Plan",
        "Navigation" to "Navigation",
        "Community" to "Community",
        "Profil" to "Profile",
        "App-Einstellungen" to "App settings",
        "App-Einstellungen öffnen" to "Open app settings",
        "Änderungen werden sofort gespeichert" to "Changes are saved immediately",
        "Sprache" to "Language",
        "App-Sprache auswählen" to "Choose app language",
        "System" to "System",
        "Deutsch" to "German",
        "English" to "English",
        "Darstellung" to "Appearance",
        "Hell, dunkel oder automatisch nach dem System" to "Light, dark or follow the system",
        "Hell" to "Light",
        "Dunkel" to "Dark",
        "Auto" to "Auto",
        "Automatisch" to "Automatic",
        "Navigation · Kartenmodus" to "Navigation · map mode",
        "Unabhängig vom App-Theme · Automatisch berücksichtigt Systemmodus und Sonnenuntergang" to "Independent of the app theme · Auto follows system mode and sunset",
        "Navigation · Display" to "Navigation · display",
        "Optional für längere Touren · Vor Manövern wird das Display nur kurz geweckt" to "Optional for longer rides · the display wakes briefly before maneuvers",
        "Manöver" to "Maneuvers",
        "Immer an" to "Always on",
        "Elementgröße" to "UI size",
        "Beeinflusst Texte, Navigation, Kartenfelder und Dialoge" to "Affects text, navigation, map controls and dialogs",
        "Kompakt" to "Compact",
        "Mehr Platz für Karte und Inhalte" to "More space for map and content",
        "Standard" to "Standard",
        "Ausgewogene Darstellung" to "Balanced layout",
        "Groß" to "Large",
        "Größere Bedienelemente und Texte" to "Larger controls and text",
        "Standort beim Kartenstart" to "Location on map start",
        "Bestimmt, wie die POI-Karte beim Öffnen startet" to "Controls how the POI map opens",
        "Beim nächsten Kartenstart fragen" to "Ask next time the map opens",
        "Zeigt die Auswahl erneut auf der POI-Karte" to "Shows the choice again on the POI map",
        "Mit meinem Standort" to "Use my location",
        "Zentriert die POI-Karte nach dem ersten GPS-Fix" to "Centers the POI map after the first GPS fix",
        "Ohne Standort" to "Without location",
        "Startet mit der allgemeinen Kartenansicht" to "Starts with the general map view",
        "talsaNo Plus · Offline" to "talsaNo Plus · Offline",
        "Vorbereitung für spätere dauerhafte Kartenpakete" to "Preparation for future permanent map packages",
        "Route, Manöver & POIs lokal vorbereiten" to "Prepare route, maneuvers & POIs locally",
        "Dauerhafte Offline-Kartenpakete" to "Permanent offline map packages",
        "später" to "later",
        "Es ist noch kein eigener talsaNo-Kartenpaket-Server angebunden. Deshalb werden keine OpenFreeMap-Tiles im großen Stil heruntergeladen. Der normale Karten-Cache bleibt aktiv." to "No dedicated talsaNo map-package server is connected yet. OpenFreeMap tiles are therefore not downloaded in bulk. The normal map cache remains active.",
        "Kauf wiederherstellen · noch nicht aktiv" to "Restore purchase · not active yet",
        "Karten-Cache" to "Map cache",
        "Bereits geladene Kartenteile bei schlechter oder fehlender Verbindung weiterverwenden" to "Reuse previously loaded map tiles when connectivity is poor or unavailable",
        "Automatischer Zwischenspeicher" to "Automatic cache",
        "Kartenteile, die du bereits angesehen hast, bleiben bis zum gewählten Limit lokal verfügbar. Das ist noch kein vollständiger Offline-Download." to "Map tiles you have already viewed remain available locally up to the selected limit. This is not a full offline download yet.",
        "Zwischengespeicherte Kartenteile wurden gelöscht." to "Cached map tiles were deleted.",
        "Karten-Cache konnte nicht geleert werden." to "Map cache could not be cleared.",
        "Karten-Cache konnte nicht angepasst werden." to "Map cache could not be adjusted.",
        "Löschen" to "Delete",
        "Leeren" to "Clear",
        "Speichern" to "Save",
        "Gespeichert" to "Saved",
        "Abbrechen" to "Cancel",
        "Schließen" to "Close",
        "Fertig" to "Done",
        "OK" to "OK",
        "Erneut" to "Retry",
        "Erneut versuchen" to "Try again",
        "Zurücksetzen" to "Reset",
        "Bearbeiten" to "Edit",
        "Ändern" to "Change",
        "Entfernen" to "Remove",
        "Verwerfen" to "Discard",
        "Fortsetzen" to "Continue",
        "Weiterfahren" to "Continue riding",
        "Beenden" to "End",
        "Beenden & löschen" to "End & delete",
        "Mehr erfahren" to "Learn more",
        "Verstanden" to "Got it",
        "Später" to "Later",
        "Alle" to "All",
        "Privat" to "Private",
        "Öffentlich" to "Public",
        "Nur Freunde" to "Friends only",
        "Freunde" to "Friends",
        "Mitglieder" to "Members",
        "Mitglied" to "Member",
        "Aktuelles" to "Latest",
        "Entdecken" to "Discover",
        "Beiträge" to "Posts",
        "Beitrag" to "Post",
        "Kommentare" to "Comments",
        "Kommentar (optional)" to "Comment (optional)",
        "Kommentar bearbeiten" to "Edit comment",
        "Kommentar schreiben …" to "Write a comment …",
        "Reagieren" to "React",
        "Bewertungen" to "Reviews",
        "Bewerten" to "Rate",
        "Blog" to "Blog",
        "Benachrichtigungen" to "Notifications",
        "Blog & Benachrichtigungen" to "Blog & notifications",
        "Öffentliche Systemmeldungen" to "Public system messages",
        "Persönliche Community-Benachrichtigungen erscheinen nach der Anmeldung." to "Personal community notifications appear after signing in.",
        "Im Blog suchen" to "Search the blog",
        "Touren, Orte und Erlebnisse aus der talsaNo-Welt" to "Routes, places and experiences from the talsaNo world",
        "Meine Touren" to "My routes",
        "Aufzeichnungen" to "Recordings",
        "Gespeicherte Aufzeichnungen" to "Saved recordings",
        "Noch keine Aufzeichnungen gespeichert" to "No recordings saved yet",
        "Aufzeichnungsdetails" to "Recording details",
        "Fahrtdetails" to "Ride details",
        "Aufzeichnung starten" to "Start recording",
        "Aufzeichnung speichern" to "Save recording",
        "Aufzeichnung beendet" to "Recording ended",
        "Aufzeichnung löschen?" to "Delete recording?",
        "Name der Aufzeichnung" to "Recording name",
        "Als Tour" to "As route",
        "Als Tour speichern" to "Save as route",
        "Diese Aufzeichnung wurde bereits als Tour übernommen." to "This recording has already been converted to a route.",
        "Der aufgezeichnete Streckenverlauf und die Fahrstatistik werden als gefahrene Tour übernommen." to "The recorded track and ride statistics will be converted to a ridden route.",
        "Track, Höhenwerte und Fahrstatistik werden in die gefahrene Tour übernommen." to "Track, elevation values and ride statistics will be included in the ridden route.",
        "Gespeichert · die gefahrenen Kilometer zählen zu „Mit talsaNo gefahren“." to "Saved · ridden kilometers count toward ‘Ridden with talsaNo’.",
        "Nach der Anmeldung kann die lokal erhaltene Aufzeichnung synchronisiert werden." to "After signing in, the locally preserved recording can be synchronized.",
        "Distanz" to "Distance",
        "Fahrzeit" to "Ride time",
        "Anstieg" to "Ascent",
        "Akku" to "Battery",
        "Reichweite" to "Range",
        "talsaNo-KM" to "talsaNo km",
        "Gesamtstatistik" to "Overall statistics",
        "Erweiterte Statistik" to "Extended statistics",
        "Höhenprofil" to "Elevation profile",
        "Höhenprofil antippen oder mit dem Finger entlangfahren" to "Tap the elevation profile or trace it with your finger",
        "Kein Streckenverlauf verfügbar" to "No route geometry available",
        "Keine Trackdaten verfügbar" to "No track data available",
        "Tour" to "Route",
        "Tourdetails" to "Route details",
        "Details deiner gespeicherten Tour" to "Details of your saved route",
        "Tour bearbeiten" to "Edit route",
        "Tour löschen?" to "Delete route?",
        "Tour speichern" to "Save route",
        "Tour erstellt" to "Route created",
        "Tour planen" to "Plan route",
        "Tour suchen" to "Search routes",
        "Tour-Einstellungen" to "Route settings",
        "Streckenverlauf im Planer bearbeiten" to "Edit route geometry in planner",
        "Hier änderst du die Tourdetails. Für Wegpunkte und Streckenverlauf kannst du die Tour direkt im Planer öffnen." to "Edit route details here. Waypoints and route geometry can be changed directly in the planner.",
        "Im Planer gespeicherte und aus Aufzeichnungen erstellte Touren erscheinen hier." to "Routes saved in the planner or created from recordings appear here.",
        "Keine eigenen Touren vorhanden" to "No own routes available",
        "Gespeicherte Tour auswählen und direkt öffnen" to "Select a saved route and open it directly",
        "Noch keine Tour ausgewählt" to "No route selected yet",
        "Planer öffnen" to "Open planner",
        "Plane eine neue Tour, öffne eine gespeicherte Tour oder zeichne deine Fahrt direkt auf." to "Plan a new route, open a saved route or record your ride directly.",
        "Route" to "Route",
        "Route planen" to "Plan route",
        "Route zu diesem POI planen" to "Plan route to this POI",
        "Route zu dieser Position planen" to "Plan route to this position",
        "Navigation starten" to "Start navigation",
        "Navigation beenden" to "End navigation",
        "Navigation beenden?" to "End navigation?",
        "Navigieren" to "Navigate",
        "Navigationsdetails" to "Navigation details",
        "Navigationsdetails schließen" to "Close navigation details",
        "Aktive Navigation fortsetzen?" to "Resume active navigation?",
        "Neu planen" to "Recalculate",
        "Wegpunkte" to "Waypoints",
        "Wegpunkt setzen" to "Set waypoint",
        "Zwischenziel" to "Waypoint",
        "Als Wegpunkt hinzufügen" to "Add as waypoint",
        "Als Zwischenziel hinzufügen" to "Add as waypoint",
        "Position als Zwischenziel übernehmen" to "Use position as waypoint",
        "Als Startpunkt setzen" to "Set as start",
        "Als Zielpunkt setzen" to "Set as destination",
        "Start, Wegpunkt oder Ziel setzen" to "Set start, waypoint or destination",
        "Tour an dieser Position beginnen" to "Start route at this position",
        "Tour ohne gesetzten Punkt öffnen" to "Open planner without a set point",
        "Aktueller Standort" to "Current location",
        "Fahrtrichtung" to "Direction of travel",
        "Zurück zur Route" to "Back to route",
        "Keine Rückführung zur Route gefunden" to "No route back to the original route found",
        "Für diese Punkte wurde keine Route gefunden." to "No route was found for these points.",
        "Die Tour konnte nicht geladen werden." to "The route could not be loaded.",
        "Die Tour enthält keinen nutzbaren Streckenverlauf." to "The route contains no usable geometry.",
        "Die Tour konnte nicht für die Navigation geöffnet werden." to "The route could not be opened for navigation.",
        "Fahrradprofil" to "Bike profile",
        "Fahrrad" to "Bike",
        "Trekking / Touring" to "Trekking / Touring",
        "E-Bike" to "E-bike",
        "Rennrad" to "Road bike",
        "Gravel" to "Gravel",
        "MTB" to "MTB",
        "Mountainbike" to "Mountain bike",
        "Fahrrad / Trekking" to "Bike / Trekking",
        "Trekking / Alltag" to "Trekking / Everyday",
        "Asphalt" to "Asphalt",
        "Gemischt" to "Mixed",
        "Gelände" to "Off-road",
        "Radweg bevorzugt" to "Prefer cycleways",
        "Asphalt bevorzugt" to "Prefer asphalt",
        "Nutzt das Rennradprofil und bevorzugt befestigte, glatte Wege." to "Uses the road-bike profile and prefers paved, smooth roads.",
        "Fahrradwege" to "Cycleways",
        "Markierte Radrouten und Fernradwege" to "Marked cycle routes and long-distance cycleways",
        "Karten & Overlays" to "Maps & overlays",
        "Basiskarte" to "Base map",
        "Basiskarte wählen und zusätzliche Informationen einblenden." to "Choose a base map and show additional information.",
        "Overlays" to "Overlays",
        "Satellit" to "Satellite",
        "Topo 3D" to "Topo 3D",
        "Regenradar" to "Rain radar",
        "Echtzeit-Verkehr" to "Live traffic",
        "TomTom Traffic API-Key" to "TomTom Traffic API key",
        "POIs filtern" to "Filter POIs",
        "Filter anwenden" to "Apply filters",
        "Mit POIs" to "With POIs",
        "POI, Ort oder Adresse suchen" to "Search POI, place or address",
        "POI, Ort, PLZ oder vollständige Adresse" to "POI, place, postcode or full address",
        "Keine POIs, Orte oder Adressen gefunden" to "No POIs, places or addresses found",
        "Keine passenden POIs, Orte oder Adressen gefunden." to "No matching POIs, places or addresses found.",
        "POI / Ladestation eintragen" to "Add POI / charging station",
        "POI bearbeiten" to "Edit POI",
        "POI bewerten" to "Rate POI",
        "POI melden" to "Report POI",
        "POI löschen?" to "Delete POI?",
        "POI-Typ" to "POI type",
        "Dein eigener POI" to "Your own POI",
        "Keine eigenen POIs vorhanden" to "No own POIs available",
        "Hervorgehobener POI" to "Highlighted POI",
        "Dieser POI wurde gemeldet" to "This POI has been reported",
        "Dieser POI wurde gemeldet." to "This POI has been reported.",
        "Für diesen POI liegt mindestens eine aktive Meldung vor. Bitte prüfe die Angaben vor Ort besonders aufmerksam." to "There is at least one active report for this POI. Please verify the information on site carefully.",
        "Die Position des POIs bleibt unverändert. Für Fotos und Kartenposition kannst du den POI weiterhin direkt auf der POI-Karte öffnen." to "The POI position remains unchanged. For photos and map position you can still open the POI directly on the POI map.",
        "Name *" to "Name *",
        "Beschreibung" to "Description",
        "Kurzbeschreibung" to "Short description",
        "Adresse" to "Address",
        "Adresse wird aus den Koordinaten ermittelt …" to "Address is being determined from the coordinates …",
        "Ort" to "City",
        "PLZ" to "Postcode",
        "Öffnungszeiten" to "Opening hours",
        "Koordinate" to "Coordinate",
        "Koordinaten kopieren" to "Copy coordinates",
        "Breiten- und Längengrad übernehmen" to "Use latitude and longitude",
        "Gewählte Kartenposition" to "Selected map position",
        "Karte verschieben oder zoomen, um den Pin neu zu setzen" to "Move or zoom the map to reposition the pin",
        "Marker auf der Karte antippen und verschieben" to "Tap and drag the marker on the map",
        "Auswahl auf der Karte erneut anzeigen" to "Show selection on the map again",
        "Keine genaue Adresse nötig – ein kurzer Hinweis reicht." to "No exact address required – a short note is enough.",
        "Fotos" to "Photos",
        "Kamera" to "Camera",
        "Galerie" to "Gallery",
        "Wischen, um weitere Fotos anzusehen" to "Swipe to view more photos",
        "Sichtbarkeit" to "Visibility",
        "Status" to "Status",
        "Bemerkung" to "Note",
        "Highlights, Hinweise, Untergrund …" to "Highlights, notes, surface …",
        "Hinweis (optional)" to "Note (optional)",
        "Schwierigkeit" to "Difficulty",
        "Wunschlänge" to "Target length",
        "Die berechnete Länge kann je nach Wegenetz leicht abweichen." to "The calculated length may vary slightly depending on the road network.",
        "GPX laden" to "Load GPX",
        "GPX sichern" to "Save GPX",
        "Story" to "Story",
        "Story teilen" to "Share story",
        "Ergebnis teilen" to "Share result",
        "Dein Ergebnisbild" to "Your result image",
        "Dein Tour-Ergebnis" to "Your route result",
        "Als Story-Bild speichern oder direkt teilen." to "Save as a story image or share directly.",
        "Für Instagram, Facebook oder deine Galerie." to "For Instagram, Facebook or your gallery.",
        "Teilen" to "Share",
        "Deine Tour" to "Your route",
        "Deine Tour. Deine Community." to "Your route. Your community.",
        "Gemeinsam unterwegs" to "Ride together",
        "Austauschen, entdecken und gemeinsam unterwegs sein." to "Connect, discover and ride together.",
        "Teile deinen Moment mit der talsaNo-Community." to "Share your moment with the talsaNo community.",
        "Teile eine Tour, einen POI oder einen Gedanken." to "Share a route, a POI or a thought.",
        "Was möchtest du teilen?" to "What would you like to share?",
        "Was hast du erlebt?" to "What did you experience?",
        "Neuer Community-Beitrag" to "New community post",
        "Beitrag löschen" to "Delete post",
        "Noch keine Kommentare. Starte die Unterhaltung!" to "No comments yet. Start the conversation!",
        "Tippe dieselbe Reaktion erneut an, um sie zu entfernen." to "Tap the same reaction again to remove it.",
        "Melde dich an, um Beiträge zu erstellen, zu reagieren, zu kommentieren und Freundschaften zu verwalten." to "Sign in to create posts, react, comment and manage friendships.",
        "Beiträge, Mitglieder, Freunde und die Live-Karte sind erst nach der Anmeldung sichtbar." to "Posts, members, friends and the live map are available after signing in.",
        "Mehr Community mit Konto" to "More community with an account",
        "Nur für angemeldete Mitglieder" to "For signed-in members only",
        "Live-Radler oder Treffpunkt suchen" to "Search live riders or meeting points",
        "Live-Standorte werden geladen …" to "Loading live locations …",
        "Live-Standort freigeben" to "Share live location",
        "Live-Standort beenden?" to "Stop sharing live location?",
        "Standort freigeben" to "Share location",
        "Wer darf dich sehen?" to "Who can see you?",
        "Optionaler Treffpunkt-Status" to "Optional meeting-point status",
        "Freiwillig, transparent und jederzeit beendbar." to "Voluntary, transparent and can be stopped at any time.",
        "Nur dein aktueller Live-Punkt wird kurzzeitig verarbeitet – ohne dauerhaft gespeicherte Standort- oder Streckenhistorie. Beim Beenden wird er sofort und unwiderruflich gelöscht. Ohne Verbindung verfällt er spätestens nach zwei Minuten." to "Only your current live point is processed temporarily – no permanent location or route history is stored. It is deleted immediately when you stop sharing and expires after at most two minutes without a connection.",
        "Dein aktueller Live-Punkt wird sofort und unwiderruflich gelöscht. Eine Standort- oder Streckenhistorie wird nicht dauerhaft gespeichert. Ohne Verbindung verfällt der Punkt automatisch spätestens nach zwei Minuten." to "Your current live point is deleted immediately and permanently. No location or route history is stored permanently. Without a connection the point expires automatically after at most two minutes.",
        "Treffen planen" to "Plan meetup",
        "Mit Touren" to "With routes",
        "Gastgeber" to "Host",
        "Öffentliche Systemmeldungen" to "Public system messages",
        "Bei talsaNo.net anmelden" to "Sign in to talsaNo.net",
        "Anmelden" to "Sign in",
        "Abmelden" to "Sign out",
        "Du wurdest abgemeldet." to "You have been signed out.",
        "Anmeldung abbrechen" to "Cancel sign-in",
        "Noch kein Konto? Jetzt registrieren" to "No account yet? Register now",
        "talsaNo-Konto erstellen" to "Create talsaNo account",
        "Nach der Registrierung angemeldet bleiben" to "Stay signed in after registration",
        "Angemeldet bleiben" to "Stay signed in",
        "E-Mail-Adresse" to "Email address",
        "Passwort" to "Password",
        "Mindestens 8 Zeichen" to "At least 8 characters",
        "Ich akzeptiere die Nutzungsbedingungen und die Datenschutzhinweise von talsaNo.net." to "I accept the talsaNo.net terms of use and privacy policy.",
        "Die Registrierung ist derzeit geschlossen." to "Registration is currently closed.",
        "Prüfe dein Postfach" to "Check your inbox",
        "Tippe auf den Bestätigungslink in der E-Mail. Danach kannst du dich direkt in der App anmelden." to "Tap the confirmation link in the email. You can then sign in directly in the app.",
        "Zur Anmeldung" to "Go to sign in",
        "Zurück zur Anmeldung" to "Back to sign in",
        "Bestätigungslink konnte nicht versendet werden." to "Confirmation link could not be sent.",
        "Sicher verbunden" to "Securely connected",
        "Zugangsdaten und 2FA-Codes werden ausschließlich verschlüsselt übertragen." to "Credentials and 2FA codes are transmitted only over encrypted connections.",
        "Sicherheit & 2FA" to "Security & 2FA",
        "Zwei-Faktor-Anmeldung" to "Two-factor sign-in",
        "Zwei-Faktor-Authentifizierung aktiv" to "Two-factor authentication active",
        "Zusätzlicher Schutz für dein talsaNo-Konto" to "Additional protection for your talsaNo account",
        "2FA ist noch nicht aktiviert" to "2FA is not enabled yet",
        "Authenticator verbinden" to "Connect authenticator",
        "Authenticator-Codes wechseln alle 30 Sekunden. Ein Backup-Code kann einmal verwendet werden." to "Authenticator codes change every 30 seconds. A backup code can be used once.",
        "In Authenticator öffnen" to "Open in authenticator",
        "Manueller Schlüssel" to "Manual key",
        "Der Schlüssel bleibt lokal auf diesem Gerät gespeichert." to "The key remains stored locally on this device.",
        "Öffne den Schlüssel in deiner Authenticator-App oder übertrage ihn manuell." to "Open the key in your authenticator app or enter it manually.",
        "6-stelliger Code oder Backup-Code" to "6-digit code or backup code",
        "Backup-Codes sichern" to "Save backup codes",
        "Jeder Code funktioniert genau einmal. Bewahre die Liste außerhalb des Smartphones an einem sicheren Ort auf." to "Each code works exactly once. Keep the list in a safe place outside your phone.",
        "Alle Codes kopieren" to "Copy all codes",
        "Einrichtung abbrechen" to "Cancel setup",
        "Nach dem Passwort wird bei jeder Anmeldung zusätzlich ein zeitbasierter Code oder ein einmaliger Backup-Code verlangt." to "After your password, each sign-in also requires a time-based code or a one-time backup code.",
        "Impressum" to "Legal notice",
        "Datenschutz" to "Privacy",
        "Nutzung" to "Terms",
        "Nutzungsbedingungen" to "Terms of use",
        "Öffnet die mobil optimierten Seiten von talsaNo.net." to "Opens the mobile-optimized talsaNo.net pages.",
        "Über mich" to "About me",
        "Mein Bike" to "My bike",
        "Profil-Cover" to "Profile cover",
        "Mitglieder, Ort oder Bio suchen" to "Search members, place or bio",
        "Problem direkt mit technischen Basisdaten melden" to "Report a problem with basic technical data",
        "Beta-Feedback" to "Beta feedback",
        "Beta-Feedback melden" to "Report beta feedback",
        "Was ist passiert?" to "What happened?",
        "Worum geht es?" to "What is this about?",
        "Beschreibe kurz, was du gemacht hast und was stattdessen passiert ist." to "Briefly describe what you did and what happened instead.",
        "z. B. Abbiegepfeil zeigt falsche Richtung" to "e.g. turn arrow points the wrong way",
        "Screenshot anhängen" to "Attach screenshot",
        "Vorschau des anzuhängenden Screenshots" to "Preview of attached screenshot",
        "Automatisch angehängte Technikdaten" to "Automatically attached technical data",
        "Der Technik-Log enthält nur talsaNo-Ereignisse und API-Pfade – keine GPS-Koordinaten, Passwörter, Tokens oder Request-Inhalte." to "The technical log contains only talsaNo events and API paths – no GPS coordinates, passwords, tokens or request content.",
        "Feedback senden" to "Send feedback",
        "Wird gesendet …" to "Sending …",
        "Feedback gesendet" to "Feedback sent",
        "Alle gelesen" to "Mark all read",
        "Meldung öffnen" to "Open notification",
        "Meldung senden" to "Send report",
        "Was stimmt bei diesem POI nicht? Die Meldung wird über die talsaNo-WebApp an das Team übergeben." to "What is wrong with this POI? The report is sent to the team via the talsaNo web app.",
        "Gefahren" to "Hazards",
        "Audio" to "Audio",
        "GPS kalibrieren" to "Calibrate GPS",
        "GPS & Richtung kalibrieren" to "Calibrate GPS & direction",
        "Korrigiert den Fahrtrichtungspfeil, ohne die GPS-Position zu verändern." to "Corrects the direction arrow without changing the GPS position.",
        "Standortfreigabe erforderlich" to "Location permission required",
        "Meinen Standort verwenden" to "Use my location",
        "Ohne Standort starten" to "Start without location",
        "Wie möchtest du talsaNo starten?" to "How would you like to start talsaNo?",
        "Wähle, wie du talsaNo nutzen möchtest." to "Choose how you want to use talsaNo.",
        "Du entscheidest, ob die POI-Karte direkt zu deiner Position springt oder zunächst die allgemeine Kartenansicht zeigt." to "Choose whether the POI map jumps directly to your location or starts with the general map view.",
        "Die Auswahl kann jederzeit unter Profil → App-Einstellungen geändert werden." to "You can change this anytime under Profile → App settings.",
        "Du hast „Mit meinem Standort“ gewählt, die Android-Berechtigung ist aber nicht aktiv. Du kannst sie erneut anfragen oder ohne Standort fortfahren." to "You selected ‘Use my location’, but the Android permission is not active. You can request it again or continue without location.",
        "Android-Standortfreigabe verwalten oder widerrufen" to "Manage or revoke Android location permission",
        "Feed" to "Feed",
        "Live-Karte" to "Live map",
        "Name der Tour" to "Route name",
        "Details" to "Details",
        "talsaNo Navigation" to "talsaNo Navigation",
        "LIVE" to "LIVE",
        "Route starten" to "Start route",
        "Folgen" to "Follow",
        "talsaNo.net Blog" to "talsaNo.net Blog",
        "z. B. Lust auf eine Runde am See" to "e.g. Fancy a ride around the lake",
        "Community Live-Standort" to "Community live location",
        "Zeigt an, wenn dein Standort freiwillig mit der talsaNo-Community geteilt wird." to "Shown while your location is voluntarily shared with the talsaNo community.",
        "talsaNo Live-Standort aktiv" to "talsaNo live location active",
        "Öffentlich sichtbar · keine Verlaufsspeicherung" to "Publicly visible · no location history stored",
        "Für Freunde sichtbar · keine Verlaufsspeicherung" to "Visible to friends · no location history stored",
        "Freigabe beenden" to "Stop sharing",
        "COMMUNITY" to "COMMUNITY",
        "Community wird geladen …" to "Loading community …",
        "hat eine neue Tour veröffentlicht." to "published a new route.",
        "hat eine neue Unterkunft zur Community hinzugefügt." to "added new accommodation to the community.",
        "Zum Kommentieren anmelden" to "Sign in to comment",
        "Geplant" to "Planned",
        "GPS-Signal verloren. Die letzte Position wird gehalten." to "GPS signal lost. Holding the last position.",
        "GPS-Signal wieder verfügbar." to "GPS signal restored.",
        "Ziel erreicht." to "Destination reached.",
        "Du hast die Route verlassen. Kehre zur grünen Route zurück." to "You left the route. Return to the green route.",
        "Der Route weiter folgen." to "Continue following the route.",
        "Der Route weiter folgen" to "Continue following the route",
        "GPS-Signal verloren" to "GPS signal lost",
        "Standort wird gesucht …" to "Searching for location …",
        "Route verlassen" to "Off route",
        "Route wird verfolgt" to "Following route",
        "Letzte Position wird gehalten · Navigation läuft weiter" to "Holding last position · navigation continues",
        "Zur grünen Route zurückkehren" to "Return to the green route",
        "Ton aus" to "Mute",
        "Ton an" to "Sound on",
        "Wiederholen" to "Repeat",
        "Aktive Navigation" to "Active navigation",
        "Zeigt die nächste Abbiegeanweisung während einer aktiven talsaNo-Navigation." to "Shows the next maneuver during active talsaNo navigation.",
        "Tour offline vorbereiten" to "Prepare route offline",
        "Diese Tour offline vorbereiten" to "Prepare this route offline",
        "Wichtig: talsaNo lädt bewusst keine OpenFreeMap-Kartenpakete massenhaft herunter. Bis ein eigener Kartenpaket-Server bereitsteht, bleibt nur der normale Karten-Cache für bereits betrachtete Bereiche aktiv." to "Important: talsaNo deliberately does not bulk-download OpenFreeMap packages. Until a dedicated map-package server is available, only the normal cache for previously viewed areas remains active.",
        "Die Fahrt ist lokal gesichert und kann jetzt gespeichert werden." to "The ride is stored locally and can now be saved.",
        "Aufzeichnung pausiert" to "Recording paused",
        "Tour wird aufgezeichnet" to "Recording ride",
        "Pause" to "Pause",
        "Tour-Aufzeichnung" to "Ride recording",
        "Zeigt den Status einer laufenden Streckenaufzeichnung." to "Shows the status of an active ride recording.",
        "Dieselben POI-Filter wie in der WebApp – die Zahlen gelten für den sichtbaren Kartenbereich." to "The same POI filters as in the web app – counts apply to the visible map area.",
        "Dunkle Karte bei System-Dark-Mode oder nach Sonnenuntergang" to "Dark map in system dark mode or after sunset",
        "Navigation immer mit heller Karte" to "Always use a light navigation map",
        "Navigation immer mit dunkler Karte" to "Always use a dark navigation map",
        "Bildschirmverhalten unverändert lassen" to "Leave display behavior unchanged",
        "Vor Manövern" to "Before maneuvers",
        "Display etwa 300 m vor dem nächsten Manöver kurz aktivieren" to "Wake the display briefly about 300 m before the next maneuver",
        "Display während einer aktiven Navigation eingeschaltet lassen" to "Keep the display on during active navigation",
        // POI classifications
        "Ladestation" to "Charging station",
        "Service" to "Service",
        "Laden & Service" to "Charging & service",
        "Besonderer Ort" to "Special place",
        "Unterkünfte" to "Accommodation",
        "Private Unterkunft" to "Private accommodation",
        "Hostel / Hotel" to "Hostel / hotel",
        "Camping" to "Camping",
        "Hütte" to "Hut",
        // Bike profile explanations
        "Radweg" to "Cycleway",
        "Bevorzugt ruhige Fahrradwege." to "Prefers quiet cycleways.",
        "Für Rennrad und glatte Wege." to "For road bikes and smooth roads.",
        "Ausgewogene Mischung verschiedener Wege." to "Balanced mix of different surfaces.",
        "Für Wald-, Feld- und Schotterwege." to "For forest, field and gravel roads.",
        // Tour modes
        "Normale Tour" to "Normal route",
        "Hin & zurück" to "Out & back",
        "Rundkurs" to "Round trip",
        "Von Start über Zwischenziele zum Ziel." to "From start via waypoints to destination.",
        "Auf ähnlicher Strecke zum Start zurück." to "Return to the start on a similar route.",
        "Automatischer Rundkurs ab dem Startpunkt." to "Automatic round trip from the start point.",
        // Routing preferences
        "Route wie geplant" to "As planned",
        "Schnellste Route" to "Fastest route",
        "Kürzeste Route" to "Shortest route",
        "Optimiert auf die voraussichtlich kürzeste Fahrzeit." to "Optimized for the shortest expected travel time.",
        "Optimiert auf möglichst wenige Streckenkilometer." to "Optimized for the shortest distance.",
        "Bevorzugt fahrradtaugliche und ruhigere Wege; eine reine Radweg-Garantie ist technisch nicht immer möglich." to "Prefers bicycle-friendly, quieter roads; an exclusive cycleway route cannot always be guaranteed.",
        "Nutzt dein gewähltes Fahrradprofil mit der empfohlenen Routing-Gewichtung." to "Uses your selected bike profile with the recommended routing weighting.",
        "Importierter GPX-Originaltrack." to "Original imported GPX track.",
        // Common tour labels
        "Gefahren" to "Ridden",
        "Leicht" to "Easy",
        "Mittel" to "Medium",
        "Schwer" to "Hard",
        "Radwege bevorzugt" to "Prefer cycleways",
        "Unbefestigt" to "Unpaved",
        "Nicht angegeben" to "Not specified",
        "Datum unbekannt" to "Date unknown",
        // Common statistics labels
        "Tour geschafft" to "Route completed",
        "Ø Tempo" to "Avg. speed",
        "Maximaltempo" to "Top speed",
        "Ø Tempo über alle Fahrten" to "Average speed across all rides",
        "Höchstes Maximaltempo" to "Highest top speed",
        // Common navigation and offline labels
        "Tour offline vorbereiten" to "Prepare route offline",
        "Dunkle Karte bei System-Dark-Mode oder nach Sonnenuntergang" to "Dark map in system dark mode or after sunset",
        "Navigation immer mit heller Karte" to "Always use a light navigation map",
        "Navigation immer mit dunkler Karte" to "Always use a dark navigation map",
        "Bildschirmverhalten unverändert lassen" to "Leave display behavior unchanged",
        "Vor Manövern" to "Before maneuvers",
        "Display etwa 300 m vor dem nächsten Manöver kurz aktivieren" to "Wake the display briefly about 300 m before the next maneuver",
        "Display während einer aktiven Navigation eingeschaltet lassen" to "Keep the display on during active navigation",
        "Aufzeichnung pausiert" to "Recording paused",
        "Tour wird aufgezeichnet" to "Recording ride",
        "Tour-Aufzeichnung" to "Ride recording",
        "Zeigt den Status einer laufenden Streckenaufzeichnung." to "Shows the status of an active ride recording.",
        "Pause" to "Pause",
        "GPS-Signal verloren. Die letzte Position wird gehalten." to "GPS signal lost. Holding the last position.",
        "GPS-Signal wieder verfügbar." to "GPS signal restored.",
        "Ziel erreicht." to "Destination reached.",
        "Du hast die Route verlassen. Kehre zur grünen Route zurück." to "You left the route. Return to the green route.",
        "Der Route weiter folgen." to "Continue following the route.",
        "Der Route weiter folgen" to "Continue following the route",
        "GPS-Signal verloren" to "GPS signal lost",
        "Standort wird gesucht …" to "Searching for location …",
        "Route verlassen" to "Off route",
        "Route wird verfolgt" to "Following route",
        "Letzte Position wird gehalten · Navigation läuft weiter" to "Holding last position · navigation continues",
        "Zur grünen Route zurückkehren" to "Return to the green route",
        "Ton aus" to "Mute",
        "Ton an" to "Sound on",
        "Wiederholen" to "Repeat",
        "Aktive Navigation" to "Active navigation",
        "Zeigt die nächste Abbiegeanweisung während einer aktiven talsaNo-Navigation." to "Shows the next maneuver during active talsaNo navigation.",
        // Community, feed and social labels
        "Community Live-Standort" to "Community live location",
        "Zeigt an, wenn dein Standort freiwillig mit der talsaNo-Community geteilt wird." to "Shown while your location is voluntarily shared with the talsaNo community.",
        "talsaNo Live-Standort aktiv" to "talsaNo live location active",
        "Öffentlich sichtbar · keine Verlaufsspeicherung" to "Publicly visible · no location history stored",
        "Für Freunde sichtbar · keine Verlaufsspeicherung" to "Visible to friends · no location history stored",
        "Freigabe beenden" to "Stop sharing",
        "Feed" to "Feed",
        "Live-Karte" to "Live map",
        "Name der Tour" to "Route name",
        "Details" to "Details",
        "talsaNo Navigation" to "talsaNo Navigation",
        "LIVE" to "LIVE",
        "Route starten" to "Start route",
        "Folgen" to "Follow",
        "talsaNo.net Blog" to "talsaNo.net Blog",
        "z. B. Lust auf eine Runde am See" to "e.g. Fancy a ride around the lake",
        "COMMUNITY" to "COMMUNITY",
        "Community wird geladen …" to "Loading community …",
        "hat eine neue Tour veröffentlicht." to "published a new route.",
        "hat eine neue Unterkunft zur Community hinzugefügt." to "added new accommodation to the community.",
        "Zum Kommentieren anmelden" to "Sign in to comment",
        "Geplant" to "Planned",
        "Dieselben POI-Filter wie in der WebApp – die Zahlen gelten für den sichtbaren Kartenbereich." to "The same POI filters as in the web app – counts apply to the visible map area.",
        "Neu laden" to "Reload",
        "Zurück" to "Back",
        "Ziel" to "Destination",
        "Start" to "Start",
        "POI" to "POI",
        "Aufzeichnung" to "Recording",
        "Mein Standort" to "My location",
        // Errors, feedback and dynamic state phrases
        "Profil konnte nicht geladen werden." to "Profile could not be loaded.",
        "Tour konnte nicht geöffnet werden." to "Route could not be opened.",
        "Tour konnte nicht gespeichert werden." to "Route could not be saved.",
        "POIs konnten nicht geladen werden." to "POIs could not be loaded.",
        "Bild konnte nicht geteilt werden." to "Image could not be shared.",
        "Aufzeichnungen konnten nicht geladen werden." to "Recordings could not be loaded.",
        "POI konnte nicht geöffnet werden." to "POI could not be opened.",
        "Wegpunkt erreicht" to "Waypoint reached",
        "Der Blogbeitrag konnte nicht geladen werden." to "The blog post could not be loaded.",
        "Live-Karte konnte nicht geladen werden." to "Live map could not be loaded.",
        "Tour konnte nicht geladen werden." to "Route could not be loaded.",
        "POI konnte nicht geladen werden." to "POI could not be loaded.",
        "POI konnte nicht aktualisiert werden." to "POI could not be updated.",
        "Noch keine Bewertungen" to "No reviews yet",
        "Bitte eine gültige E-Mail-Adresse eingeben." to "Please enter a valid email address.",
        "Kartenkonfiguration konnte nicht geladen werden." to "Map configuration could not be loaded.",
        "Foto-Upload ist an dieser Position nicht verfügbar." to "Photo upload is not available at this location.",
        "Feedback konnte nicht gesendet werden." to "Feedback could not be sent.",
        "Der Blog konnte nicht geladen werden." to "The blog could not be loaded.",
        "Benachrichtigungen konnten nicht geladen werden." to "Notifications could not be loaded.",
        "Systemmeldungen konnten nicht geladen werden." to "System messages could not be loaded.",
        "Community konnte nicht geladen werden." to "Community could not be loaded.",
        "Freundschaft oder Anfrage entfernt." to "Friendship or request removed.",
        "Freundschaft konnte nicht geändert werden." to "Friendship could not be changed.",
        "Beitrag konnte nicht veröffentlicht werden." to "Post could not be published.",
        "Freund hinzufügen" to "Add friend",
        "Anfrage zurückziehen" to "Withdraw request",
        "Gefällt mir" to "Like",
        "Noch keine Touren" to "No routes yet",
        "Bild konnte nicht gespeichert werden." to "Image could not be saved.",
        "Als Tour gespeichert" to "Saved as route",
        "Tour wird geladen …" to "Loading route …",
        "Aufzeichnung konnte nicht gelöscht werden." to "Recording could not be deleted.",
        "Aufzeichnung konnte nicht geöffnet werden." to "Recording could not be opened.",
        "Aufzeichnung konnte nicht als Tour gespeichert werden." to "Recording could not be saved as a route.",
        "Touren konnten nicht geladen werden." to "Routes could not be loaded.",
        "Tourdetails konnten nicht geladen werden." to "Route details could not be loaded.",
        "Tour konnte nicht zum Bearbeiten geladen werden." to "Route could not be loaded for editing.",
        "Tour konnte nicht gelöscht werden." to "Route could not be deleted.",
        "POI konnte nicht gelöscht werden." to "POI could not be deleted.",
        "Gespeicherte Touren konnten nicht geladen werden." to "Saved routes could not be loaded.",
        "Öffentliche Touren konnten nicht geladen werden." to "Public routes could not be loaded.",
        "Favoriten aus der Community" to "Community favorites",
        "Tour konnte nicht entfernt werden." to "Route could not be removed.",
        "Bewertungen konnten nicht geladen werden." to "Reviews could not be loaded.",
        "Aktivitäten konnten nicht geladen werden." to "Activities could not be loaded.",
        "Aktivitäten" to "Activities",
        "2FA-Code konnte nicht bestätigt werden." to "2FA code could not be verified.",
        "Anmeldung bestätigen" to "Confirm sign-in",
        "Updates, Tipps und Neues rund um talsaNo.net" to "Updates, tips and news about talsaNo.net",
        "Wird geprüft …" to "Checking …",
        "2FA-Status konnte nicht geladen werden." to "2FA status could not be loaded.",
        "Backup-Codes konnten nicht erstellt werden." to "Backup codes could not be created.",
        "2FA konnte nicht deaktiviert werden." to "2FA could not be disabled.",
        "2FA-Setup konnte nicht gestartet werden." to "2FA setup could not be started.",
        "2FA konnte nicht aktiviert werden." to "2FA could not be enabled.",
        "Regenradar derzeit nicht erreichbar" to "Rain radar currently unavailable",
        "Regenradar ist gerade nicht erreichbar." to "Rain radar is currently unavailable.",
        "Deine Touren konnten nicht geladen werden." to "Your routes could not be loaded.",
        "Deine Fahrt mit talsaNo" to "Your ride with talsaNo",
        "Aufzeichnung konnte nicht gespeichert werden." to "Recording could not be saved.",
        "Die Aufzeichnung konnte nicht als Tour gespeichert werden." to "The recording could not be saved as a route.",
        "Aktuelle Pin-Position übernehmen" to "Use current pin position",
        "Für diese Position wurde keine genaue Adresse gefunden." to "No exact address was found for this location.",
        "Route und Fortschritt wurden lokal wiederhergestellt." to "Route and progress were restored locally.",
        "Die Tour enthält keinen navigierbaren Streckenverlauf." to "The route contains no navigable geometry.",
        "Karte / Suche" to "Map / search",
        "Noch keine Diagnose-Ereignisse vorhanden." to "No diagnostic events yet.",
        "Optional – kann sichtbare persönliche Inhalte enthalten." to "Optional – may contain visible personal content.",
        "Screenshot konnte nicht aufgenommen werden." to "Screenshot could not be captured.",
        "Bitte beschreibe das Problem kurz." to "Please briefly describe the problem.",
        "Aktuelles Radar wird geladen …" to "Loading current radar …",
        "Aktueller Niederschlag als transparente Ebene" to "Current precipitation as a transparent layer",
        "Aktuelle Verkehrslage auf Straßen" to "Current road traffic",
        "Internetverbindung verfügbar" to "Internet connection available",
        "Verbindung eingeschränkt, Karten-Cache wird bevorzugt" to "Limited connection, preferring map cache",
        "Keine Internetverbindung" to "No internet connection",
        "Benachrichtigungen konnten nicht aktualisiert werden." to "Notifications could not be refreshed.",
        "Blog wird geladen …" to "Loading blog …",
        "Keine Beiträge gefunden" to "No posts found",
        "Für diese Auswahl gibt es aktuell keine Blogbeiträge." to "There are currently no blog posts for this selection.",
        "Beitrag lesen" to "Read post",
        "Benachrichtigungen werden geladen …" to "Loading notifications …",
        "Persönlich" to "Personal",
        "Du hast aktuell keine persönlichen Benachrichtigungen." to "You currently have no personal notifications.",
        "Keine Systemmeldungen" to "No system messages",
        "Aktuell gibt es keine Hinweise von talsaNo.net." to "There are currently no notices from talsaNo.net.",
        "Die verknüpfte Seite konnte nicht geöffnet werden." to "The linked page could not be opened.",
        "Im Browser öffnen" to "Open in browser",
        "Suche löschen" to "Clear search",
        "Wird aktualisiert" to "Updating",
        "Live-Standort aktiv: Nur dein aktueller Punkt wird flüchtig übertragen – ohne Verlaufsspeicherung." to "Live location active: only your current point is transmitted temporarily – no history is stored.",
        "Live-Standort beendet: Dein Live-Punkt wurde sofort und unwiderruflich gelöscht." to "Live location stopped: your live point was deleted immediately and permanently.",
        "Freigabe beendet. Die Server-Löschung konnte nicht bestätigt werden; der flüchtige Punkt verfällt automatisch spätestens nach zwei Minuten." to "Sharing stopped. Server deletion could not be confirmed; the temporary point expires automatically after at most two minutes.",
        "Live-Standort ist aktiv" to "Live location is active",
        "Anmelden, um deinen Standort freiwillig zu teilen." to "Sign in to voluntarily share your location.",
        "Verbindung wird wiederhergestellt …" to "Reconnecting …",
        "Live-Freigabe ändern" to "Change live sharing",
        "kürzlich" to "recently",
        "Anmelden oder registrieren" to "Sign in or register",
        "Beitrag wurde gelöscht." to "Post deleted.",
        "Beitrag konnte nicht gelöscht werden." to "Post could not be deleted.",
        "Sichtbarkeit konnte nicht geändert werden." to "Visibility could not be changed.",
        "Anfrage konnte nicht angenommen werden." to "Request could not be accepted.",
        "Freundschaft konnte nicht entfernt werden." to "Friendship could not be removed.",
        "Beitrag wurde veröffentlicht." to "Post published.",
        "Reaktion konnte nicht gespeichert werden." to "Reaction could not be saved.",
        "Community neu laden" to "Reload community",
        "Noch ist es ruhig" to "It's quiet here",
        "Sobald Mitglieder Touren, Orte oder Beiträge teilen, erscheinen sie hier." to "Routes, places and posts shared by members will appear here.",
        "Öffentlich teilen" to "Share publicly",
        "Profil bearbeiten" to "Edit profile",
        "Profil speichern" to "Save profile",
        "Profil konnte nicht gespeichert werden." to "Profile could not be saved.",
        "Passwort ändern" to "Change password",
        "Passwort konnte nicht geändert werden." to "Password could not be changed.",
        "Aktuelles Passwort" to "Current password",
        "Neues Passwort" to "New password",
        "Passwort wiederholen" to "Repeat password",
        "Konto" to "Account",
        "Einstellungen" to "Settings",
        "Sicherheit" to "Security",
        "Meine POIs" to "My POIs",
        "Meine Aufzeichnungen" to "My recordings",
        "Meine Beiträge" to "My posts",
        // Route options and profile labels
        "Oberfläche" to "Surface",
        "Tour-Typ" to "Route type",
        "Alternative Routen" to "Alternative routes",
        "Route berechnen" to "Calculate route",
        "Routen werden berechnet …" to "Calculating routes …",
        "Keine Route verfügbar" to "No route available",
        "Startpunkt" to "Start point",
        "Zielpunkt" to "Destination",
        "Zwischenziele" to "Waypoints",
        "Der automatische Karten-Cache ist bereits aktiv und hält zuvor betrachtete Kartenteile bei Verbindungsabbrüchen bereit. Dauerhafte Kartenpakete und Offline-Touren sind für das spätere Plus-Modul vorbereitet. Regenradar und Verkehr bleiben Online-Ebenen." to "The automatic map cache is already active and keeps previously viewed map tiles available during connection drops. Permanent map packages and offline routes are prepared for the future Plus module. Rain radar and traffic remain online layers.",
        "Die kompakte Stufe ist für die Kartenansicht voreingestellt und zeigt sichtbar mehr vom Kartenausschnitt." to "Compact is the default for the map view and shows noticeably more of the map area.",
        "SYSTEM" to "SYSTEM",
        "BETA" to "BETA",
        "Annehmen" to "Accept",
        "Senden" to "Send",
        "Suchen" to "Search",
        "Weiter" to "Next",
        "In" to "In",
        "Lokal behalten" to "Keep locally",
        "Keine Höhendaten verfügbar" to "No elevation data available",
        "Bestätigen" to "Confirm",
        "Bestätigungslink erneut senden" to "Resend confirmation link",
        "Verbleibende Backup-Codes" to "Remaining backup codes",
        "2FA aktivieren" to "Enable 2FA",
        "2FA deaktivieren" to "Disable 2FA",
        "Neue Backup-Codes" to "New backup codes",
        "Gemerkte Touren" to "Bookmarked tours",
        "Story speichern" to "Save story",
    )
}
