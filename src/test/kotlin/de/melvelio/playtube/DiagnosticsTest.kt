package de.melvelio.playtube

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import de.melvelio.playtube.stubs.SyncServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Its own class: Diagnostics keeps the context of the first start in the process. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    private fun settings(main: MainActivity): AlertDialog {
        main.findViewById<View>(R.id.settingsButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        idle()
        return latestDialog() as AlertDialog
    }

    @Test
    fun noticeSwitchInstallIdAndCleanedReportsReachTheDiagEndpoint() {
        val sync = SyncServer().start()
        LocalHttps.route("sync.example", sync.url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val notice = latestDialog() as AlertDialog
        assertTrue(notice.window!!.decorView.texts().contains("Fehlerberichte"))
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(Diagnostics.needsNotice(main))

        Thread { throw IllegalStateException("kaputt") }.apply { start(); join() }
        Diagnostics.line("login fehlgeschlagen: token=abc123def für anna@example.org")
        idle(30_000)
        waitFor("automatic report") { sync.diagReports.size == 1 }
        val auto = sync.diagReports[0]
        val lines = auto.getJSONArray("lines").toString()
        assertTrue(lines, "Absturz in" in lines && "kaputt" in lines)
        assertTrue(lines, "token=[entfernt]" in lines && "[e-mail]" in lines && "anna@" !in lines)
        assertEquals(2, auto.getJSONArray("errors").length())
        assertEquals("", auto.getString("note"))

        val dialog = settings(main)
        val box = dialog.window!!.decorView.all(CheckBox::class.java).single()
        assertTrue(box.isChecked)
        box.performClick()
        assertFalse(Diagnostics.isEnabled(main))
        box.performClick()
        assertTrue(Diagnostics.isEnabled(main))
        val id = Diagnostics.installId(main)
        assertTrue(Regex("[0-9a-f]{24}").matches(id))
        assertTrue(dialog.window!!.decorView.texts().any { it.endsWith("Installations-ID: $id") })

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("manual report") { lastToast() == "Bericht gesendet" }
        assertEquals("manuell gesendet (keine neuen Einträge)", sync.diagReports[1].getString("note"))
        assertEquals(id, sync.diagReports[1].getString("installId"))

        sync.stop()
        settings(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("failure shown") { lastToast() == "Senden fehlgeschlagen" }
    }
}
