// The judge's phone: one WebSocket to the app on this page's own host; each button sends its text
// and every message the desk sends back is shown.
(function () {
  var state = document.getElementById('state');
  var connectButton = document.getElementById('connect');
  var ws = null;

  function show(line) {
    var log = document.getElementById('log');
    log.textContent = line + '\n' + log.textContent;
  }

  function connect() {
    connectButton.disabled = true;
    state.textContent = 'Connecting…';
    ws = new WebSocket('ws://' + location.host + '/ws');
    ws.onopen = function () { state.textContent = 'Connected'; };
    ws.onmessage = function (e) { show('desk: ' + e.data); };
    ws.onclose = function (e) {
      ws = null;
      // The desk drops a socket that stays silent; a close without a close frame (1006) reconnects.
      if (e.code === 1006) {
        setTimeout(connect, 2000);
      } else {
        state.textContent = 'Closed by the desk';
        connectButton.disabled = false;
      }
    };
  }

  function send(text) {
    if (!text || !ws || ws.readyState !== WebSocket.OPEN) return;
    ws.send(text);
    show('me: ' + text);
  }

  document.querySelectorAll('[data-send]').forEach(function (button) {
    button.onclick = function () { send(button.getAttribute('data-send')); };
  });
  document.getElementById('send').onclick = function () {
    var input = document.getElementById('text');
    send(input.value.trim());
    input.value = '';
  };
  connectButton.onclick = connect;
  connect();
})();
