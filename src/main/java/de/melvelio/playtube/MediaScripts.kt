package de.melvelio.playtube

/**
 * JavaScript-Skripte für die WebView. Sie halten die Seite im Hintergrund am
 * Laufen, führen Player-Befehle aus und lesen den Wiedergabezustand aus.
 */
object MediaScripts {

    /**
     * Vor dem Seitenaufbau injiziertes Skript. Erfasst die Media-Session-Handler
     * der Seite und meldet ihr stets "sichtbar"; `visibilitychange`, `pagehide`
     * und `blur` werden abgefangen, damit die Wiedergabe nicht pausiert.
     */
    const val DOCUMENT_START = """
(function () {
  if (window.__playtube) { return; }
  var handlers = {};
  try {
    var session = navigator.mediaSession;
    var original = session.setActionHandler.bind(session);
    session.setActionHandler = function (action, callback) {
      handlers[action] = callback;
      return original(action, callback);
    };
  } catch (e) {}
  window.__playtube = { handlers: handlers };
  try {
    Object.defineProperty(document, 'hidden', { get: function () { return false; }, configurable: true });
    Object.defineProperty(document, 'webkitHidden', { get: function () { return false; }, configurable: true });
    Object.defineProperty(document, 'visibilityState', { get: function () { return 'visible'; }, configurable: true });
  } catch (e) {}
  var swallow = function (event) { event.stopImmediatePropagation(); };
  document.addEventListener('visibilitychange', swallow, true);
  window.addEventListener('pagehide', swallow, true);
  window.addEventListener('blur', swallow, true);
})();
"""

    /**
     * Liest Titel, Interpret, Cover, Position, Dauer, Spielzustand und
     * Like-Status aus der Seite und liefert sie als JSON.
     */
    const val PROBE = """
(function () {
  var video = document.querySelector('video');
  var meta = navigator.mediaSession ? navigator.mediaSession.metadata : null;
  function text(selector) {
    var el = document.querySelector(selector);
    return el ? el.textContent.trim() : null;
  }
  var title = meta && meta.title ? meta.title : text('ytmusic-player-bar .title');
  var artist = meta && meta.artist ? meta.artist : text('ytmusic-player-bar .byline');
  var artwork = null;
  if (meta && meta.artwork && meta.artwork.length) {
    artwork = meta.artwork[meta.artwork.length - 1].src;
  }
  var slider = document.querySelector('#progress-bar');
  var now = slider ? parseFloat(slider.getAttribute('aria-valuenow')) : NaN;
  var max = slider ? parseFloat(slider.getAttribute('aria-valuemax')) : NaN;
  var sliderOk = isFinite(now) && isFinite(max) && max > 0;
  var current = sliderOk ? now : (video ? video.currentTime : 0);
  var duration = sliderOk ? max : ((video && isFinite(video.duration)) ? video.duration : 0);
  var likeStatus = null;
  try {
    var renderer = document.querySelector('ytmusic-player-bar ytmusic-like-button-renderer');
    likeStatus = renderer ? (renderer.getAttribute('like-status') || '').toLowerCase() : null;
    if (!likeStatus) {
      var pressed = document.querySelector('like-button-view-model button[aria-pressed=true], #segmented-like-button button[aria-pressed=true]');
      if (pressed) likeStatus = 'like';
    }
  } catch (e) { likeStatus = null; }
  return JSON.stringify({
    title: title || '',
    artist: artist || '',
    artwork: artwork,
    playing: !!video && !video.paused && !video.ended && video.readyState > 2,
    currentTime: current || 0,
    duration: duration || 0,
    likeStatus: likeStatus
  });
})();
"""

    /** Baut das Ausführungsskript für einen [command]. */
    fun forCommand(command: PlayerCommand): String = when (command) {
        // Acts on the first video element only. Without one, the command does nothing.
        PlayerCommand.PlayPause ->
            "(function(){var v=document.querySelector('video');if(v){if(v.paused){v.play();}else{v.pause();}}})();"

        // Checked against the paused state, so a repeated Play or Pause changes nothing.
        PlayerCommand.Play ->
            "(function(){var v=document.querySelector('video');if(v&&v.paused){v.play();}})();"

        PlayerCommand.Pause ->
            "(function(){var v=document.querySelector('video');if(v&&!v.paused){v.pause();}})();"

        // Prefers the handler captured by DOCUMENT_START's wrapped setActionHandler, which exists
        // only if that script ran before the page registered it. Otherwise the first matching
        // selector, in list order, is clicked. The selectors string must be a JavaScript array
        // literal.
        PlayerCommand.Next -> action("nexttrack", "['ytmusic-player-bar .next-button','.next-button']")
        PlayerCommand.Previous -> action("previoustrack", "['ytmusic-player-bar .previous-button','.previous-button']")

        // „Gefällt mir" für den aktuellen Titel – per Media-Session-Handler oder Like-Schaltfläche.
        PlayerCommand.Like -> action(
            "like",
            "['ytmusic-player-bar ytmusic-like-button-renderer #button-shape-like button'," +
                "'like-button-view-model button','#segmented-like-button button']",
        )

        is PlayerCommand.SeekTo ->
            "(function(){var v=document.querySelector('video');if(v){v.currentTime=" +
                (command.positionMs / 1000.0) +
                ";}})();"
    }

    /**
     * Ruft den von der Seite registrierten Media-Session-Handler für [name] auf;
     * fehlt er, wird das erste gefundene Element aus [selectors] angeklickt.
     */
    private fun action(name: String, selectors: String): String =
        "(function(){" +
            "var h=window.__playtube&&window.__playtube.handlers['" + name + "'];" +
            "if(h){h({action:'" + name + "'});return;}" +
            "var s=" + selectors + ";" +
            "for(var i=0;i<s.length;i++){var e=document.querySelector(s[i]);if(e){e.click();return;}}" +
            "})();"
}
