/*
 * The profile tab shows login, registration, two-factor and e-mail confirmation forms while no
 * session is signed in, and a profile summary, logout, two-factor management and tour and
 * recording sections once one is. ProfileScreen creates the remembered MutableState holders and
 * passes them down by reference, so the suspend helpers write their results into the same holders
 * that the UI reads. Buttons launch these helpers in a composition coroutine scope. Each helper
 * sets a loading flag that disables its buttons and reports its outcome as a UiNotice. The profile
 * is loaded by an effect keyed on the sign-in flag and a revision counter.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.talsano.core.model.SavedRoute
import net.talsano.core.model.TwoFactorCodeRequest
import net.talsano.core.model.TwoFactorSetup
import net.talsano.core.model.TwoFactorStatus
import net.talsano.core.model.UserProfile
import net.talsano.core.network.AuthSession
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.tr

/**
 * Sends the typed verification code to the API. On success it stores the returned backup codes for
 * display, marks the local status as enabled and reports the new state through onStatusChanged, so
 * the caller's profile copy stays in step. A server rejection and a thrown error both end as an
 * ERROR notice rather than an exception. It is a suspend function, so TwoFactorCard launches it
 * from a button in its composition scope.
 */
private suspend fun enableTwoFactor(
    loading: MutableState<Boolean>,
    notice: MutableState<UiNotice?>,
    api: TalsaNoApi,
    verificationCode: MutableState<String>,
    onStatusChanged: (enabled: Boolean, remaining: Int) -> Unit,
    backupCodes: MutableState<List<String>>,
    status: MutableState<TwoFactorStatus?>,
) {
    // Buttons bound to !loading are disabled from here on. The old notice is cleared so an earlier
    // message does not stay visible while the request runs.
    loading.value = true
    notice.value = null
    // Wrapping the call in a Result keeps success and failure handling together below, while
    // cancellations are split off before they can become a failure.
    val result = try {
        Result.success(api.enableTwoFactor(TwoFactorCodeRequest(verificationCode.value)))
    } catch (throwable: Throwable) {
        // Cancellations caused by the composition leaving are propagated instead of being shown as errors
        if (isCompositionLifecycleCancellation(throwable)) {
            if (throwable is CancellationException) throw throwable
            // A throwable that is not already a CancellationException is wrapped in one, with the
            // original kept as its cause, so the coroutine treats it as cancellation instead of an
            // error.
            throw CancellationException("Compose lifecycle changed").apply { initCause(throwable) }
        }
        // Every other throwable, such as a network error, becomes a failure and is turned into an
        // error notice further down.
        Result.failure(throwable)
    }
    result.onSuccess { response ->
        if (response.success) {
            backupCodes.value = response.data?.backup_codes.orEmpty()
            // When the response omits the remaining count, the number of returned codes is used
            // instead. For example, 10 codes and no count gives 10. If data is null, the list is
            // empty and the result is 0.
            val remaining = response.data?.backup_codes_remaining ?: backupCodes.value.size
            // Setting the status flips `enabled` in TwoFactorCard, which moves the card from the
            // setup branch to the branch with the manage buttons.
            status.value = TwoFactorStatus(true, remaining)
            onStatusChanged(true, remaining)
            notice.value = UiNotice(response.message ?: "2FA wurde aktiviert.", NoticeKind.SUCCESS)
        } else {
            notice.value = UiNotice(response.message ?: "2FA konnte nicht aktiviert werden.", NoticeKind.ERROR)
        }
    }.onFailure { error ->
        notice.value = UiNotice(error.toApiFailure("2FA konnte nicht aktiviert werden.").message, NoticeKind.ERROR)
    }
    // Re-enables the buttons once the result has been turned into a notice.
    loading.value = false
}

/**
 * Root composable of the profile tab. It owns the session, the sign-in flag, the loaded profile,
 * the guest form mode and the shared notice. The theme, size, location and navigation values are
 * not stored here; they are only passed through to AppSettingsSheet together with their change
 * callbacks.
 */
@Composable
internal fun ProfileScreen(
    api: TalsaNoApi,
    onStartNavigation: (SavedRoute) -> Unit,
    themeMode: AppThemeMode,
    uiSize: AppUiSize,
    locationStartMode: AppLocationStartMode,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onUiSizeChange: (AppUiSize) -> Unit,
    onLocationStartModeChange: (AppLocationStartMode) -> Unit,
    onNavigationMapThemeModeChange: (NavigationMapThemeMode) -> Unit,
    onNavigationDisplayModeChange: (NavigationDisplayMode) -> Unit,
) {
    val context = LocalContext.current
    // Built from the application context and remembered, so the screen keeps a single session
    // object across recompositions.
    val session = remember { AuthSession(context.applicationContext) }
    // Read from the session only once. After that, the login helpers and the logout button change
    // this flag directly.
    val signedIn = remember { mutableStateOf(session.isSignedIn()) }
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val authMode = remember { mutableStateOf(GuestAuthMode.LOGIN) }
    val authNotice = remember { mutableStateOf<UiNotice?>(null) }
    // Bumped by the tour lists when they change data, so the profile (and its stats) reloads.
    val revision = remember { mutableIntStateOf(0) }
    val settingsOpen = remember { mutableStateOf(false) }
    // "Angemeldet bleiben" decides whether AuthSession keeps the tokens across restarts.
    val onTokens: (String?, String?, Boolean) -> Unit = { access, refresh, remember -> session.save(access, refresh, remember) }
    // The effect restarts, cancelling any earlier run, whenever the sign-in flag or the revision
    // changes. For example, a successful login sets signedIn to true and the profile is fetched. A
    // tour change then raises revision from 0 to 1, and the profile is fetched again.
    LaunchedEffect(signedIn.value, revision.intValue) {
        if (!signedIn.value) return@LaunchedEffect
        try {
            // When the response carries no data, the previously loaded profile is kept rather than
            // cleared.
            api.profile().data?.let { profile.value = it }
        } catch (error: Throwable) {
            // A cancellation from a restarted or departing effect is rethrown, so it never appears
            // as a load error.
            if (error is CancellationException) throw error
            authNotice.value = UiNotice(error.uiMessage("Profil konnte nicht geladen werden."), NoticeKind.ERROR)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The user's name is shown only while signed in. Otherwise, and whenever no profile or
            // name is loaded yet, the heading falls back to "Profil".
            Text(
                tr(profile.value?.name?.takeIf { signedIn.value } ?: "Profil"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { settingsOpen.value = true }) {
                Icon(Icons.Outlined.Settings, contentDescription = tr("App-Einstellungen öffnen"))
            }
        }
        ProfileNotice(authNotice.value)
        if (!signedIn.value) {
            GuestAuthContent(api, authMode, authNotice, onTokens, profile, signedIn)
        } else {
            profile.value?.let { user ->
                Text(
                    tr(listOfNotNull(user.email, user.role).joinToString(" · ")),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Stats are optional; the counts line is left out when the profile has none.
                user.stats?.let { Text(tr("${it.routes_count} Touren · ${it.stations_count} POIs · ${it.friends_count} Freunde")) }
            }
            // Logging out clears the stored tokens, resets the profile and sends the guest form
            // back to login. Setting signedIn to false also restarts the load effect, which then
            // returns at once.
            OutlinedButton(
                onClick = {
                    session.clear()
                    profile.value = null
                    authMode.value = GuestAuthMode.LOGIN
                    signedIn.value = false
                    authNotice.value = UiNotice("Du wurdest abgemeldet.", NoticeKind.INFO)
                },
            ) { Text(tr("Abmelden")) }
            TwoFactorCard(api, profile)
            // The trailing lambda raises revision, which reruns the load effect so the counts in
            // the header refresh.
            SavedToursSection(api, onStartNavigation) { revision.intValue++ }
            RecordingsSection(api)
        }
    }
    // The sheet is drawn outside the scrolling Column. Dismissing it only resets the flag that
    // opened it.
    if (settingsOpen.value) {
        AppSettingsSheet(
            onDismiss = { settingsOpen.value = false },
            themeMode = themeMode,
            uiSize = uiSize,
            locationStartMode = locationStartMode,
            navigationMapThemeMode = navigationMapThemeMode,
            navigationDisplayMode = navigationDisplayMode,
            onThemeModeChange = onThemeModeChange,
            onUiSizeChange = onUiSizeChange,
            onLocationStartModeChange = onLocationStartModeChange,
            onNavigationMapThemeModeChange = onNavigationMapThemeModeChange,
            onNavigationDisplayModeChange = onNavigationDisplayModeChange,
        )
    }
}

/**
 * Renders nothing for a null notice. Otherwise the text color follows the kind: errors in the
 * error color, warnings in tertiary, success in primary, info muted.
 */
@Composable
internal fun ProfileNotice(notice: UiNotice?) {
    if (notice == null) return
    Text(
        tr(notice.text),
        color = when (notice.kind) {
            NoticeKind.ERROR -> MaterialTheme.colorScheme.error
            NoticeKind.WARNING -> MaterialTheme.colorScheme.tertiary
            NoticeKind.SUCCESS -> MaterialTheme.colorScheme.primary
            NoticeKind.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}

// A text field with its field error from the API shown under it.
@Composable
private fun AuthField(value: MutableState<String>, label: String, error: String? = null, secret: Boolean = false) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(tr(label)) },
        isError = error != null,
        supportingText = error?.let { { Text(tr(it)) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Guest forms driven by authMode. LOGIN and REGISTER share the credentials form, TWO_FACTOR asks
 * for a code, and VERIFY_EMAIL offers to resend the link. The helpers receive the mode and the
 * result holders and switch the screen themselves, for example by setting signedIn.
 */
@Composable
private fun GuestAuthContent(
    api: TalsaNoApi,
    authMode: MutableState<GuestAuthMode>,
    authNotice: MutableState<UiNotice?>,
    onTokens: (String?, String?, Boolean) -> Unit,
    profile: MutableState<UserProfile?>,
    signedIn: MutableState<Boolean>,
) {
    // Requests launched in this scope are cancelled when these forms leave the composition, such
    // as after signedIn becomes true.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val fieldErrors = remember { mutableStateOf(emptyMap<String, String>()) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Staying signed in is preselected. The value is handed to the helpers, which pass it on to
    // onTokens.
    val rememberMe = remember { mutableStateOf(true) }
    // These pending values are passed into the login and register helpers for use in later steps.
    // The TWO_FACTOR branch reads the token, and the VERIFY_EMAIL branch reads the address.
    val pendingTwoFactorToken = remember { mutableStateOf<String?>(null) }
    val pendingEmail = remember { mutableStateOf("") }
    val pendingRemember = remember { mutableStateOf(true) }
    when (authMode.value) {
        GuestAuthMode.LOGIN, GuestAuthMode.REGISTER -> {
            val register = authMode.value == GuestAuthMode.REGISTER
            Text(
                tr(if (register) "talsaNo-Konto erstellen" else "Bei talsaNo.net anmelden"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The name field appears only when registering. Field errors are looked up under the
            // keys "name", "email" and "password".
            if (register) AuthField(name, "Name", fieldErrors.value["name"])
            AuthField(email, "E-Mail-Adresse", fieldErrors.value["email"])
            AuthField(password, "Passwort", fieldErrors.value["password"], secret = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberMe.value, onCheckedChange = { rememberMe.value = it })
                Text(tr("Angemeldet bleiben"))
            }
            Button(
                onClick = {
                    scope.launch {
                        // Name and email are trimmed but the password is sent as typed, so any
                        // spaces in it stay part of it. Registration always sends the fixed role
                        // "user".
                        if (register) {
                            profileRegisterAction(
                                loading, authNotice, fieldErrors, api, name.value.trim(), email.value.trim(), password.value,
                                "user", rememberMe.value, onTokens, pendingEmail, authMode, profile, signedIn,
                            )
                        } else {
                            profileLoginAction(
                                loading, authNotice, fieldErrors, api, email.value.trim(), password.value, rememberMe.value,
                                onTokens, pendingTwoFactorToken, pendingEmail, pendingRemember, authMode, profile, signedIn,
                            )
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr(if (register) "Registrieren" else "Anmelden")) }
            // Switching between login and registration clears the field errors so one form's
            // errors do not show on the other. The typed values are kept.
            TextButton(onClick = {
                fieldErrors.value = emptyMap()
                authMode.value = if (register) GuestAuthMode.LOGIN else GuestAuthMode.REGISTER
            }) { Text(tr(if (register) "Zurück zur Anmeldung" else "Noch kein Konto? Jetzt registrieren")) }
        }
        GuestAuthMode.TWO_FACTOR -> {
            AuthField(code, "6-stelliger Code oder Backup-Code")
            Button(
                onClick = {
                    scope.launch {
                        // A missing pending token is sent as an empty string. The code is trimmed
                        // before sending.
                        submitTwoFactorCode(
                            loading, authNotice, api, pendingTwoFactorToken.value.orEmpty(), code.value.trim(),
                            pendingRemember, onTokens, profile, pendingTwoFactorToken, signedIn,
                        )
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr("Bestätigen")) }
            // Cancelling drops the pending token and returns to login. The remember choice saved
            // for this attempt is left as it is.
            TextButton(onClick = {
                pendingTwoFactorToken.value = null
                authMode.value = GuestAuthMode.LOGIN
            }) { Text(tr("Anmeldung abbrechen")) }
        }
        GuestAuthMode.VERIFY_EMAIL -> {
            Text(tr("Prüfe dein Postfach"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(tr("Tippe auf den Bestätigungslink in der E-Mail. Danach kannst du dich direkt in der App anmelden."))
            // Shows the address the confirmation link was sent to; the resend button below uses
            // the same value.
            Text(pendingEmail.value, fontWeight = FontWeight.Bold)
            Button(
                onClick = { scope.launch { resendVerificationEmail(loading, authNotice, api, pendingEmail.value) } },
                enabled = !loading.value,
            ) { Text(tr("Bestätigungslink erneut senden")) }
            TextButton(onClick = { authMode.value = GuestAuthMode.LOGIN }) { Text(tr("Zurück zur Anmeldung")) }
        }
    }
}

/**
 * The card's branches are chosen by status, setup and action. Not enabled and no setup shows the
 * connect button. A loaded setup shows the manual key and a code field. Enabled with no action
 * shows the regenerate and disable buttons. A chosen action shows a confirmation form with code
 * and password. Backup codes are listed below whenever the list is not empty.
 */
@Composable
private fun TwoFactorCard(api: TalsaNoApi, profile: MutableState<UserProfile?>) {
    val scope = rememberCoroutineScope()
    // The owner's lifecycleScope is passed to loadStatus and submitTwoFactorAction. The button
    // clicks themselves launch in the composition scope.
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    val status = remember { mutableStateOf<TwoFactorStatus?>(null) }
    val loading = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<UiNotice?>(null) }
    val setup = remember { mutableStateOf<TwoFactorSetup?>(null) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val backupCodes = remember { mutableStateOf(emptyList<String>()) }
    // "regenerate" or "disable" while the confirmation form is open.
    val action = remember { mutableStateOf<String?>(null) }
    // Copies the new flags into ProfileScreen's profile state. A profile that is still null stays
    // null.
    val onStatusChanged: (Boolean, Int) -> Unit = { enabled, remaining ->
        profile.value = profile.value?.copy(twofa_enabled = enabled, backup_codes_remaining = remaining)
    }
    // Keyed on Unit, so the status is loaded once each time the card enters the composition.
    LaunchedEffect(Unit) { loadStatus(lifecycleScope, loading, api, status, onStatusChanged, notice) }
    // A status that is missing, either not yet loaded or failed, counts as not enabled. The card
    // therefore offers setup until a status arrives.
    val enabled = status.value?.twofa_enabled == true
    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(tr("Sicherheit & 2FA"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(tr(if (enabled) "Zwei-Faktor-Authentifizierung aktiv" else "2FA ist noch nicht aktiviert"))
            // Shows 0 when no status is held.
            if (enabled) Text("${tr("Verbleibende Backup-Codes")}: ${status.value?.backup_codes_remaining ?: 0}")
            ProfileNotice(notice.value)
            // Copying setup into a local val lets the branches below use it as non-null.
            val currentSetup = setup.value
            // Branch order matters. The first two branches apply only while 2FA is off; the last
            // two are reached only when it is on.
            when {
                !enabled && currentSetup == null -> Button(
                    onClick = { scope.launch { fetchTwoFactorSetup(loading, notice, api, setup) } },
                    enabled = !loading.value,
                ) { Text(tr("Authenticator verbinden")) }
                !enabled && currentSetup != null -> {
                    Text(tr("Manueller Schlüssel"), fontWeight = FontWeight.Bold)
                    SelectionContainer { Text(currentSetup.manual_key, fontFamily = FontFamily.Monospace) }
                    AuthField(code, "6-stelliger Code oder Backup-Code")
                    Button(
                        onClick = { scope.launch { enableTwoFactor(loading, notice, api, code, onStatusChanged, backupCodes, status) } },
                        enabled = !loading.value,
                    ) { Text(tr("2FA aktivieren")) }
                    // Cancelling returns the card to the connect button. The typed code is kept.
                    TextButton(onClick = { setup.value = null }) { Text(tr("Einrichtung abbrechen")) }
                }
                action.value == null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button empties the code field before opening the confirmation form. The
                    // chosen action string is later passed to submitTwoFactorAction together with
                    // the code and password.
                    OutlinedButton(onClick = { code.value = ""; action.value = "regenerate" }) { Text(tr("Neue Backup-Codes")) }
                    OutlinedButton(onClick = { code.value = ""; action.value = "disable" }) { Text(tr("2FA deaktivieren")) }
                }
                else -> {
                    AuthField(code, "6-stelliger Code oder Backup-Code")
                    AuthField(password, "Passwort", secret = true)
                    Button(
                        onClick = {
                            scope.launch {
                                submitTwoFactorAction(
                                    loading, notice, action, api, code, password, backupCodes, setup,
                                    lifecycleScope, status, onStatusChanged,
                                )
                            }
                        },
                        enabled = !loading.value,
                    ) { Text(tr("Bestätigen")) }
                    // Closing the form returns the card to the two buttons. The entered password
                    // is left in its field.
                    TextButton(onClick = { action.value = null }) { Text(tr("Abbrechen")) }
                }
            }
            // The list is filled by a successful enable and can also be changed by
            // submitTwoFactorAction, which receives the same holder.
            if (backupCodes.value.isNotEmpty()) {
                Text(tr("Backup-Codes sichern"), fontWeight = FontWeight.Bold)
                Text(tr("Jeder Code funktioniert genau einmal. Bewahre die Liste außerhalb des Smartphones an einem sicheren Ort auf."))
                SelectionContainer { Text(backupCodes.value.joinToString("\n"), fontFamily = FontFamily.Monospace) }
            }
        }
    }
}
