// Stand-in for the app's server: accounts, tokens, e-mail verification, TOTP two-factor login and the own profile.
package net.talsano.backend

import com.google.gson.JsonObject
import java.time.Instant

internal fun BackendStandIn.authRoutes() {
    on("POST", "api/v2/auth/register") { c ->
        val name = c.str("name").orEmpty()
        val email = c.str("email").orEmpty().lowercase()
        val password = c.json.s("password").orEmpty()
        invalid(
            err(name.isBlank(), "name", "Bitte gib deinen Namen an."),
            err(!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email), "email", "Bitte gib eine gültige E-Mail-Adresse an."),
            err(users.any { it.email == email }, "email", "Diese E-Mail-Adresse ist bereits registriert."),
            err(password.length < 8, "password", "Das Passwort muss mindestens 8 Zeichen lang sein."),
        )
        val member = addMember(nextId(), name, email, password, c.str("role")?.takeIf { it != "admin" } ?: "user")
        member.verified = false
        sendVerification(member)
        ok(obj("user" to null, "token" to null, "refresh_token" to null, "requires_email_verification" to true, "mail_sent" to true, "email" to email),
            "Konto erstellt. Bitte bestätige deine E-Mail-Adresse über den Link, den wir dir geschickt haben.", 201)
    }
    /** The link of the verification mail (see mails). */
    on("GET", "api/v2/auth/verify-email") { c ->
        val member = users.firstOrNull { it.verifyToken != null && it.verifyToken == c.query["token"] }
            ?: throw ApiError(422, "Der Bestätigungslink ist ungültig oder abgelaufen.")
        member.verified = true
        member.verifyToken = null
        ok(obj("email" to member.email), "E-Mail-Adresse bestätigt. Du kannst dich jetzt anmelden.")
    }
    on("POST", "api/v2/auth/resend-verification") { c ->
        val member = users.firstOrNull { it.email == c.str("email").orEmpty().lowercase() }
            ?: throw ApiError(404, "Zu dieser E-Mail-Adresse gibt es kein Konto.")
        if (member.verified) {
            ok(obj("requires_email_verification" to false, "already_verified" to true, "email" to member.email), "Deine E-Mail-Adresse ist bereits bestätigt.")
        } else {
            sendVerification(member)
            ok(obj("requires_email_verification" to true, "mail_sent" to true, "email" to member.email), "Wir haben dir einen neuen Bestätigungslink geschickt.")
        }
    }
    on("POST", "api/v2/auth/login") { c ->
        val member = users.firstOrNull { it.email == c.str("email").orEmpty().lowercase() }
        if (member == null || !member.checkPassword(c.json.s("password").orEmpty())) {
            throw ApiError(422, "E-Mail-Adresse oder Passwort ist falsch.", mapOf("email" to "E-Mail-Adresse oder Passwort ist falsch."))
        }
        if (!member.verified) {
            throw ApiError(403, "Bitte bestätige zuerst deine E-Mail-Adresse.",
                data = obj("requires_email_verification" to true, "can_resend_verification" to true, "email" to member.email))
        }
        if (member.totpSecret != null) {
            val temp = token()
            tempTokens[temp] = member.id to Instant.now().plusSeconds(300)
            ok(obj("user" to null, "token" to null, "refresh_token" to null, "requires_2fa" to true, "temp_token" to temp, "email" to member.email),
                "Bitte bestätige die Anmeldung mit deinem 2FA-Code.")
        } else {
            ok(issueTokens(member), "Angemeldet.")
        }
    }
    on("POST", "api/v2/auth/2fa") { c ->
        val (id, expires) = tempTokens[c.str("temp_token").orEmpty()] ?: Pair(0L, Instant.MIN)
        val member = member(id)
        if (member == null || expires.isBefore(Instant.now())) throw ApiError(422, "Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.")
        if (!member.checkCode(c.str("code").orEmpty())) throw ApiError(422, "Der Code ist ungültig.", mapOf("code" to "Der Code ist ungültig."))
        tempTokens.remove(c.str("temp_token"))
        ok(issueTokens(member), "Angemeldet.")
    }
    /** Rotates: the old refresh token is used up. */
    on("POST", "api/v2/auth/refresh") { c ->
        val id = refreshTokens.remove(c.str("refresh_token").orEmpty()) ?: throw ApiError(401, "Sitzung abgelaufen. Bitte melde dich erneut an.")
        ok(issueTokens(member(id) ?: throw ApiError(401, "Konto nicht gefunden.")))
    }
    on("GET", "api/v2/profile/me") { c -> ok(profileJson(c.member())) }

    on("GET", "api/v2/users/me/2fa-status") { c ->
        val m = c.member()
        ok(obj("twofa_enabled" to (m.totpSecret != null), "backup_codes_remaining" to m.backupCodes.size, "is_admin" to (m.role == "admin")))
    }
    on("POST", "api/v2/users/me/2fa-setup") { c ->
        val m = c.member()
        if (m.totpSecret != null) throw ApiError(422, "2FA ist bereits aktiv.")
        val secret = token(32, B32)
        m.pendingSecret = secret
        ok(obj("secret" to secret, "otpauth_uri" to "otpauth://totp/talsaNo:${m.email}?secret=$secret&issuer=talsaNo&algorithm=SHA1&digits=6&period=30",
            "manual_key" to secret.chunked(4).joinToString(" ")))
    }
    on("POST", "api/v2/users/me/2fa-enable") { c ->
        val m = c.member()
        val secret = m.pendingSecret ?: throw ApiError(422, "Bitte starte zuerst die 2FA-Einrichtung.")
        if (!totpMatches(secret, c.str("code").orEmpty().replace(" ", ""))) throw ApiError(422, "Der Code ist ungültig.", mapOf("code" to "Der Code ist ungültig."))
        m.totpSecret = secret
        m.pendingSecret = null
        ok(newBackupCodes(m), "2FA wurde aktiviert.")
    }
    on("POST", "api/v2/users/me/2fa-disable") { c ->
        val m = checkSecondFactor(c)
        m.totpSecret = null
        m.backupCodes.clear()
        ok(obj("twofa_enabled" to false, "backup_codes_remaining" to 0), "2FA wurde deaktiviert.")
    }
    on("POST", "api/v2/users/me/2fa-backup-regenerate") { c -> ok(newBackupCodes(checkSecondFactor(c)), "Neue Backup-Codes wurden erstellt.") }
}

private fun BackendStandIn.sendVerification(member: Member) {
    member.verifyToken = token()
    val mail = Mail(member.email, "Bitte bestätige deine E-Mail-Adresse", "${baseUrl}api/v2/auth/verify-email?token=${member.verifyToken}")
    mails += mail
    println("[backend stand-in] mail to ${mail.to}: ${mail.subject} ${mail.link}")
}

private fun BackendStandIn.issueTokens(member: Member): JsonObject {
    val access = token()
    val refresh = token()
    accessTokens[access] = member.id to Instant.now().plusSeconds(3600)
    refreshTokens[refresh] = member.id
    return obj("user" to profileJson(member), "token" to access, "refresh_token" to refresh, "requires_2fa" to false)
}

/** Disable and regenerate need 2FA on, the current password and a valid code. */
private fun checkSecondFactor(c: Call): Member {
    val m = c.member()
    if (m.totpSecret == null) throw ApiError(422, "2FA ist nicht aktiv.")
    invalid(err(!m.checkPassword(c.json.s("current_password").orEmpty()), "current_password", "Das Passwort ist falsch."))
    if (!m.checkCode(c.str("code").orEmpty())) throw ApiError(422, "Der Code ist ungültig.", mapOf("code" to "Der Code ist ungültig."))
    return m
}

private fun newBackupCodes(m: Member): JsonObject {
    m.backupCodes.clear()
    repeat(10) { m.backupCodes += token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789").chunked(4).joinToString("-") }
    return obj("twofa_enabled" to true, "backup_codes" to m.backupCodes, "backup_codes_remaining" to m.backupCodes.size)
}

private fun km(routes: List<JsonObject>) = Math.round(routes.sumOf { it.d("distance_km") ?: 0.0 } * 100) / 100.0

internal fun BackendStandIn.statsJson(m: Member): JsonObject {
    val own = routes.filter { it.uid == m.id }
    return obj(
        "routes_count" to own.size, "route_distance_km" to km(own),
        "talsano_distance_km" to km(own.filter { it.s("route_status") == "driven" }),
        "stations_count" to pois.count { it.l("created_by") == m.id }, "reviews_count" to reviews.count { it.uid == m.id },
        "photos_count" to photos.count { it.uid == m.id }, "reports_count" to reports.count { it.uid == m.id },
        "friends_count" to friendships.count { it.s("status") == "accepted" && (it.l("from") == m.id || it.l("to") == m.id) },
    )
}

/** UserProfile: saved_routes are the bookmarked tours, recent_stations the own POIs. */
internal fun BackendStandIn.profileJson(m: Member) = obj(
    "id" to m.id, "name" to m.name, "email" to m.email, "role" to m.role, "bio" to m.extras.s("bio"),
    "twofa_enabled" to (m.totpSecret != null), "backup_codes_remaining" to m.backupCodes.size, "stats" to statsJson(m),
    "saved_routes" to bookmarks.filter { it.uid == m.id }.mapNotNull { routes.byId(it.l("route_id")) }.map { routeJson(it, m) },
    "recent_stations" to pois.filter { it.l("created_by") == m.id }.takeLast(5).reversed().map { poiJson(it) },
)
