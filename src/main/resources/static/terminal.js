/*
 * Web terminal on the /proc API, shared by /terminal and /pwa: shows the message, the error and the
 * menu; a key press or a menu click sends keyCode, a scanned or typed code sends scanCode. With
 * internalBarcode the code field keeps the focus, where the device's scanner types.
 */
function startTerminal(url, params, internalBarcode) {
    var msg = document.getElementById('msg'), error = document.getElementById('error'),
        menu = document.getElementById('menu'), code = document.getElementById('code');

    function send(values) {
        var body = new URLSearchParams(params);
        Object.keys(values).forEach(function (key) { body.append(key, values[key]); });
        fetch(url, {method: 'POST', body: body}).then(function (response) { return response.json(); }).then(show);
    }

    function show(session) {
        msg.textContent = session.msg || '';
        error.textContent = session.error || '';
        menu.innerHTML = '';
        (session.menu || []).forEach(function (item) {
            var line = document.createElement('li');
            line.textContent = item.key + ' ' + item.caption;
            line.onclick = function () { send({keyCode: item.key}); };
            menu.appendChild(line);
        });
        if (internalBarcode) code.focus();
    }

    document.getElementById('scan').onsubmit = function (event) {
        event.preventDefault();
        send({scanCode: code.value});
        code.value = '';
    };
    document.addEventListener('keydown', function (event) {
        if (event.key === 'Escape') send({keyCode: '027'});
        else if (event.target !== code && event.key.length === 1) send({keyCode: event.key});
    });
    send({});
}
