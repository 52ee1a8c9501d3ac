/*
 * Drives SocialActivity under Robolectric against a SyncServer started for each test, with JamHub
 * pointed at that server's URL. Other accounts act through Peer objects that call the server
 * directly, while the helpers find fields, buttons and rows by their visible hint or text.
 * SocialHub and JamHub are reached statically and keep their login, connection and Jam membership
 * across tests, so tearDown ends the screens, forgets the login, leaves any joined Jam and then
 * stops the server.
 */
package de.melvelio.playtube

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import de.melvelio.playtube.stubs.SyncServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JamHub.server is assigned when the test instance is built, before any screen can open a
     * connection.
     */
    private val sync = SyncServer().start().also { JamHub.server = it.url }
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        SocialHub.forget("")
        // Leaving is attempted only when a Jam was actually joined during the test.
        if (JamHub.state != null) JamHub.leave()
        sync.stop()
    }

    private fun friendsScreen(intent: Intent = Intent(app, SocialActivity::class.java)): SocialActivity =
        Robolectric.buildActivity(SocialActivity::class.java, intent).setup().also { screens += it }.get()

    private val SocialActivity.root: View get() = window.decorView

    /**
     * Picks the first field whose hint matches; first() throws when no field carries that hint.
     */
    private fun SocialActivity.type(hint: String, text: String) =
        root.all(EditText::class.java).first { it.hint == hint }.setText(text)

    private fun SocialActivity.tap(label: String) {
        root.all(Button::class.java).first { it.text == label }.performClick()
        idle()
    }

    private fun SocialActivity.shows(text: String) = waitFor("'$text' shown") { text in root.texts() }

    /** The row (name, line, actions) titled [title]. */
    private fun SocialActivity.row(title: String): View = root.all(LinearLayout::class.java)
        .first { it.orientation == LinearLayout.HORIZONTAL && it.texts().firstOrNull() == title }

    /**
     * Scoping the search to one row means a button with the same label in another row, or in the
     * invite card, is not pressed.
     */
    private fun SocialActivity.tapIn(title: String, label: String) {
        row(title).all(Button::class.java).first { it.text == label }.performClick()
        idle()
    }

    /**
     * Registers with a matching password pair and waits for the signed-in line carrying the given
     * name.
     */
    private fun registered(screen: SocialActivity, name: String) {
        screen.tap("Neu hier? Konto anlegen")
        screen.type("Name", name)
        screen.type("Passwort", "geheim123")
        screen.type("Passwort wiederholen", "geheim123")
        screen.tap("Registrieren")
        screen.shows("Angemeldet als $name")
    }

    /** [peer], named [name], and the app's account become friends. */
    private fun friends(screen: SocialActivity, peer: Peer, name: String) {
        // The peer sends a friend request to the app's own account id; the app then accepts it
        // from the incoming section.
        peer.call("POST", "/api/friends/request", JSONObject().put("id", SocialHub.user!!.id))
        screen.shows("Anfragen an dich")
        screen.tapIn(name, "Annehmen")
        screen.shows("Ihr seid jetzt befreundet.")
    }

    @Test
    fun registerLogOutLogInResetAndDeleteTheAccount() {
        val screen = friendsScreen()
        screen.shows("Mit einem Konto siehst du, was deine Freunde hören, und lädst sie in deinen Jam ein.")
        screen.tap("Neu hier? Konto anlegen")
        screen.type("Name", "anna")
        screen.type("Passwort", "geheim123")
        // A mismatched repeat must be refused before any request is made; correcting it and
        // retrying succeeds.
        screen.type("Passwort wiederholen", "geheim456")
        screen.tap("Registrieren")
        screen.shows("Die Passwörter stimmen nicht überein.")
        screen.type("Passwort wiederholen", "geheim123")
        screen.tap("Registrieren")
        screen.shows("Angemeldet als anna")

        screen.tap("Abmelden")
        screen.shows("Abgemeldet")
        screen.type("Name oder E-Mail", "anna")
        screen.type("Passwort", "falsch123")
        screen.tap("Anmelden")
        screen.shows("Name oder Passwort falsch.")
        screen.type("Passwort", "geheim123")
        screen.tap("Anmelden")
        screen.shows("Angemeldet als anna")

        screen.tap("Abmelden")
        screen.tap("Passwort vergessen?")
        screen.type("Name oder E-Mail", "anna")
        // The server records each reset request, so the list must hold exactly the one name
        // entered.
        screen.tap("Link senden")
        screen.shows("Falls es das Konto gibt, ist eine E-Mail unterwegs.")
        assertEquals(listOf("anna"), sync.resetRequests)

        screen.type("Name oder E-Mail", "anna")
        screen.type("Passwort", "geheim123")
        screen.tap("Anmelden")
        screen.shows("Angemeldet als anna")
        screen.tap("Konto löschen")
        // Fills the confirmation dialog's only password field and confirms; a wrong password keeps
        // the account, the right one deletes it.
        fun delete(password: String) {
            val dialog = latestDialog() as AlertDialog
            dialog.window!!.decorView.all(EditText::class.java).single().setText(password)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        delete("falsch123")
        screen.shows("Falsches Passwort.")
        screen.tap("Konto löschen")
        delete("geheim123")
        screen.shows("Dein Konto wurde gelöscht.")
        // After deletion, logging in with the old credentials must fail.
        screen.type("Name oder E-Mail", "anna")
        screen.type("Passwort", "geheim123")
        screen.tap("Anmelden")
        screen.shows("Name oder Passwort falsch.")
    }

    @Test
    fun friendsAreFoundRequestedAcceptedAndSeeWhatEachOtherPlays() {
        val screen = friendsScreen()
        registered(screen, "anna")
        val ben = Peer.friend(sync.url, "ben")
        // A search needs at least two characters, an unmatched query reports that nobody was
        // found, and a prefix finds the peer.
        screen.type("Name", "b")
        screen.tap("Suchen")
        screen.shows("Mindestens 2 Zeichen eingeben.")
        screen.type("Name", "zz")
        screen.tap("Suchen")
        screen.shows("Niemand gefunden.")
        screen.type("Name", "be")
        screen.tap("Suchen")
        screen.shows("ben")
        // Adding the peer moves the peer into the outgoing section; withdrawing must remove that
        // section again.
        screen.tapIn("ben", "Hinzufügen")
        screen.shows("Anfrage gesendet")
        screen.shows("Deine Anfragen")
        assertTrue("angefragt" in screen.root.texts())
        screen.tapIn("ben", "Zurückziehen")
        waitFor("withdrawn") { "Deine Anfragen" !in screen.root.texts() }

        // An incoming request that is declined must clear the incoming section before the test
        // becomes friends with the peer.
        ben.call("POST", "/api/friends/request", JSONObject().put("id", SocialHub.user!!.id))
        screen.shows("Anfragen an dich")
        screen.tapIn("ben", "Ablehnen")
        waitFor("declined") { "Anfragen an dich" !in screen.root.texts() }
        friends(screen, ben, "ben")
        // A friend row lists the name, the status line and then the actions.
        assertEquals(listOf("ben", "online (PC)", "Einladen", "Entfernen"), screen.row("ben").texts())

        // A presence frame from the peer becomes the title, an en dash and the artist in the
        // friend's line.
        ben.send("presence") { put("playing", true); put("title", "Hello"); put("artist", "Adele") }
        screen.shows("♪ Hello – Adele")

        // Opening the main screen on a watch link and answering its probe script makes the app
        // publish what is playing; the peer must then see the link's v parameter as the videoId.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=fJ9rUzIMcZQ"))).setup().also { screens += it }.get()
        idle()
        main.findViewById<WebView>(R.id.webView).answer(MediaScripts.PROBE, probeState("Bohemian Rhapsody", "Queen"))
        fun annaSeen() = ben.last("friends")!!.getJSONArray("friends").getJSONObject(0)
        waitFor("ben sees the song") { annaSeen().optJSONObject("track")?.optString("videoId") == "fJ9rUzIMcZQ" }
        assertEquals("listening", annaSeen().getString("status"))
        // The screen's only checkbox turns sharing off, after which the peer sees plain online
        // status and no track.
        screen.root.all(CheckBox::class.java).single().performClick()
        waitFor("sharing off") { annaSeen().getString("status") == "online" && !annaSeen().has("track") }

        // Removing a friend asks for confirmation; once confirmed, the empty-list hint is shown.
        screen.tapIn("ben", "Entfernen")
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        screen.shows("Noch keine Freunde – suche nach Namen.")
        screen.tap("Datenschutz")
        assertEquals(SocialHub.PRIVACY_URL, shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun inviteAFriendIntoANewJamAndJoinOrDismissTheInvitesThatCome() {
        // Notifications need this permission, and without it the invite notification checked below
        // would not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = friendsScreen()
        registered(screen, "anna")
        val ben = Peer.friend(sync.url, "ben")
        friends(screen, ben, "ben")

        // Inviting without an open Jam creates one, and the invite sent to the peer carries that
        // new Jam's code.
        screen.tapIn("ben", "Einladen")
        waitFor("invite with the new Jam's code") { ben.last("invite") != null }
        assertEquals(JamHub.code, ben.last("invite")!!.getString("code"))
        screen.shows("Eingeladen")
        assertEquals(listOf("ben", "online (PC)", "Eingeladen", "Entfernen"), screen.row("ben").texts())

        // The peer opens its own Jam and adds a song, so an invite to it names a current track.
        val bensJam = Peer.jam(sync.url, JSONObject().put("t", "create").put("name", "ben"))
        waitFor("ben's jam") { bensJam.state != null }
        bensJam.send("add") { put("videoId", "YQHsXMglC9A") }
        waitFor("ben's song") { bensJam.state?.opt("current") is JSONObject }
        val code = bensJam.state!!.getString("code")
        ben.send("invite") { put("to", SocialHub.user!!.id); put("code", code) }
        screen.shows("Einladung von ben")
        assertTrue("Lädt dich in den Jam ein: Hello" in screen.root.texts())
        // An incoming invite shows both a card on the screen and a notification titled the same
        // way.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val invite = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Einladung von ben" }

        // Opening the screen with the notification's saved content intent joins that Jam, giving
        // two members, and starts JamActivity.
        val tapped = friendsScreen(shadowOf(invite.contentIntent).savedIntent)
        waitFor("in ben's jam") { JamHub.code == code && JamHub.state!!.members.size == 2 }
        assertEquals(JamActivity::class.java.name, shadowOf(tapped).nextStartedActivity.component?.className)
        ben.send("invite") { put("to", SocialHub.user!!.id); put("code", code) }
        screen.shows("Einladung von ben")
        // Joining from the card also starts JamActivity; the Jam still has two members afterwards,
        // and an added video must appear in its queue.
        screen.tapIn("Einladung von ben", "Beitreten")
        assertEquals(JamActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        JamHub.send("add") { put("videoId", "kJQP7kiw5Fk") }
        waitFor("the Jam answered") { JamHub.state?.queue?.size == 1 }
        assertEquals(2, JamHub.state!!.members.size)

        ben.send("invite") { put("to", SocialHub.user!!.id); put("code", code) }
        screen.shows("Einladung von ben")
        // Dismissing an invite removes its card at once, without waiting for the server.
        screen.tapIn("Einladung von ben", "Verwerfen")
        assertTrue("Einladung von ben" !in screen.root.texts())

        // With the server's connections dropped, an invite cannot be sent, so the error is shown
        // and the row keeps its invite button.
        sync.dropConnections()
        waitFor("connection lost") { !SocialHub.connected }
        screen.tapIn("ben", "Einladen")
        screen.shows("Keine Verbindung zum Server.")
        assertTrue("Einladen" in screen.row("ben").texts())
    }
}
