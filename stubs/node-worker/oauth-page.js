// Stand-in for the client library's OAuth script, which the OAuth callback page inlines after
// "var response = {...};" (jsConnect.oauth in quavilor.json): it hands that response to the window
// that opened the login.
if (window.opener) {
  window.opener.postMessage(response, '*');
}
