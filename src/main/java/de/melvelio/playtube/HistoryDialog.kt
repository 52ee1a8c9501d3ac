/*
 * Shows the playback history in a searchable dialog with one two-line row per entry: the title on
 * top, and artist and play time below. Each keystroke in the search field runs refresh(), which
 * rebuilds the filtered list `visible` from the full entries and pushes it into the adapter. The
 * click listener reads the same `visible` list, so a tapped position maps to the filtered entry,
 * which is passed to onPick before the dialog closes. timeText formats the play time and returns
 * an empty string when there is no timestamp.
 */
package de.melvelio.playtube

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Such- und Listendialog für den Abspielverlauf. Je Eintrag der Titel, darunter
 * "Interpret · Zeit".
 */
object HistoryDialog {

    fun show(
        context: Context,
        title: String,
        entries: List<HistoryEntry>,
        onPick: (HistoryEntry) -> Unit,
        onClear: (() -> Unit)? = null,
    ) {
        // Converts 16 dp to pixels. With a density of 2.0 this gives 32 px, used as the padding
        // around the content and the empty label.
        val pad = (16 * context.resources.displayMetrics.density).toInt()

        val search = EditText(context).apply {
            hint = context.getString(R.string.history_search)
            isSingleLine = true
        }
        val empty = TextView(context).apply {
            text = context.getString(R.string.history_empty)
            alpha = 0.7f
            setPadding(0, pad, 0, pad)
        }

        // The variable is reassigned on every refresh, so the click listener always sees the list
        // that matches the rows on screen.
        var visible = entries.toMutableList()
        val adapter = object : ArrayAdapter<HistoryEntry>(
            context, android.R.layout.simple_list_item_2, android.R.id.text1, visible,
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                // If there is no item at this position, the row keeps whatever the base adapter
                // put there.
                val item = getItem(position) ?: return view
                view.findViewById<TextView>(android.R.id.text1).text = item.title
                // Blank parts are dropped before joining, so an empty artist with time "14:05"
                // shows just "14:05" with no separator.
                view.findViewById<TextView>(android.R.id.text2).text =
                    listOf(item.artist, timeText(context, item.playedAt))
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                return view
            }
        }

        val list = ListView(context).apply {
            this.adapter = adapter
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (360 * context.resources.displayMetrics.density).toInt(),
            )
        }

        fun refresh() {
            // Matching ignores case and looks for the query inside the title or the artist; a
            // blank query keeps every entry.
            val query = search.text.toString().trim().lowercase()
            visible = entries.filter {
                query.isEmpty() || it.title.lowercase().contains(query) ||
                    it.artist.lowercase().contains(query)
            }.toMutableList()
            // The existing adapter is refilled instead of replaced, so the ListView updates
            // without being rebound.
            adapter.clear()
            adapter.addAll(visible)
            empty.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refresh()
        })

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(search)
            addView(empty)
            addView(list)
        }
        // Runs once before the dialog opens so the empty label is correct from the start.
        refresh()

        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(R.string.history_close, null)
        // The clear button only appears when a callback is given and there is history; onClear
        // runs only after a second confirmation dialog.
        if (onClear != null && entries.isNotEmpty()) {
            builder.setNeutralButton(R.string.history_clear) { _, _ ->
                AlertDialog.Builder(context)
                    .setMessage(R.string.history_clear_confirm)
                    .setPositiveButton(R.string.history_clear) { _, _ -> onClear() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
        val dialog = builder.show()

        // Set after show() because the listener needs the dialog in order to dismiss it.
        list.setOnItemClickListener { _, _, position, _ ->
            visible.getOrNull(position)?.let(onPick)
            dialog.dismiss()
        }
    }

    /** Uhrzeit für heutige Einträge, sonst Datum + Uhrzeit. Leer ohne Zeitstempel. */
    fun timeText(context: Context, playedAt: Long): String {
        // A value of 0 or less means no timestamp, and the row then shows only the artist.
        if (playedAt <= 0) return ""
        val time = DateFormat.getTimeFormat(context).format(Date(playedAt))
        val entry = Calendar.getInstance().apply { timeInMillis = playedAt }
        val now = Calendar.getInstance()
        // Uses the device's default time zone and compares both year and day of year, so the same
        // date in another year does not count as today.
        val sameDay = entry.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            entry.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) {
            context.getString(R.string.history_today, time)
        } else {
            // For example, a play on 3 March shows as "3.3., 14:05", where the time part follows
            // the device's 12- or 24-hour setting.
            SimpleDateFormat("d.M.", Locale.GERMANY).format(Date(playedAt)) + ", $time"
        }
    }
}
