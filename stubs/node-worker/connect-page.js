// Stand-in for the client library's connect script, which the page that /connect answers as HTML
// inlines (jsConnect.scripts in quavilor.json). Once the page is read, it hands the connect data
// that the page embeds (the script element with the id "/connect") to the page that frames it.
document.addEventListener('DOMContentLoaded', function () {
  if (window.parent !== window) {
    window.parent.postMessage(document.getElementById('/connect').textContent, '*');
  }
});
