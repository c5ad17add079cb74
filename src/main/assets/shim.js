/*
 * Injected by the app into each eMIS page once it has finished loading. Talks to the app through
 * window.eMISApp: reports form posts and submitted sign-ins, offers the sign-ins saved on the
 * phone, sends files made in the page back in Base64 pieces, fetches again a file that answers a
 * posted form, and hands printing to the app.
 */
(function () {
    // Run once per page, and only inside the app.
    if (window.__emisShim || !window.eMISApp) return;
    window.__emisShim = true;
    var app = window.eMISApp;
    var PIECE = 48 * 1024;   // bytes per piece, a multiple of 3 so each piece encodes on its own
    var kept = null;         // the last submitted form and the button that submitted it

    // The sign-in form: the first form with a password field.
    function signInForm() {
        var pass = document.querySelector('form input[type=password]');
        return pass ? pass.form : null;
    }

    function passwordOf(form) {
        return form.querySelector('input[type=password]');
    }

    // The account is the last text-like field before the password.
    function accountOf(form) {
        var pass = passwordOf(form), found = null, fields = form.querySelectorAll('input');
        for (var i = 0; i < fields.length && fields[i] !== pass; i++) {
            var type = (fields[i].getAttribute('type') || 'text').toLowerCase();
            if ((type === 'text' || type === 'email' || type === 'tel' || type === 'number')
                    && fields[i].name !== 'label') found = fields[i];
        }
        return found;
    }

    // The text the page shows for the account, from its label field; empty when it has none.
    function labelOf(form) {
        var label = form.querySelector('[name=label],#label');
        return label ? (label.value || label.textContent || '').trim() : '';
    }

    // Sets a field as typing would, so the page's own scripts see it.
    function fill(field, value) {
        if (!field) return;
        field.value = value;
        field.dispatchEvent(new Event('input', {bubbles: true}));
        field.dispatchEvent(new Event('change', {bubbles: true}));
    }

    // Shows the saved sign-in button by the sign-in form when the phone has any, else hides it.
    function offer() {
        var form = signInForm(), button = document.getElementById('__emisSaved');
        var saved = form ? app.savedLogins('') : 0;
        if (saved > 0 && !button) {
            button = document.createElement('button');
            button.type = 'button';
            button.id = '__emisSaved';
            button.textContent = 'Use a saved sign-in';
            button.addEventListener('click', function () {
                var account = accountOf(form);
                app.chooseLogin(account && account.value ? account.value : '');
            });
            form.appendChild(button);
        } else if (saved <= 0 && button) {
            button.parentNode.removeChild(button);
        }
    }

    document.addEventListener('submit', function (e) {
        var form = e.target;
        kept = {form: form, button: e.submitter || null};
        app.posted();
        var pass = passwordOf(form), account = accountOf(form);
        if (!pass || !account || !pass.value) return;
        app.loginSubmitted(account.value, labelOf(form), pass.value);
        // A change of the password before the page is left replaces the one reported.
        if (!pass.__emisWatched) {
            pass.__emisWatched = true;
            pass.addEventListener('change', function () { if (pass.value) app.passwordChanged(pass.value); });
        }
    }, true);

    function base64(bytes) {
        var text = '';
        for (var i = 0; i < bytes.length; i += 8192) {
            text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
        }
        return btoa(text);
    }

    // Sends a file to the app: fileBegin, its pieces with fileChunk, then fileEnd.
    function send(got, name, mime) {
        var id = '';
        got.then(function (blob) {
            id = app.fileBegin(name, mime || blob.type || '');
            var next = function (at) {
                if (at >= blob.size) { app.fileEnd(id); return; }
                return blob.slice(at, at + PIECE).arrayBuffer().then(function (buf) {
                    app.fileChunk(id, base64(new Uint8Array(buf)));
                    return next(at + PIECE);
                });
            };
            return next(0);
        }).catch(function () { app.fileFailed(id); });
    }

    // A blob: or data: file that only the page can read.
    window.__emisBlob = function (url, name, mime) {
        send(fetch(url).then(function (r) { return r.blob(); }), name, mime);
    };

    // Posts the kept form again, with the same fields, button and cookies, and sends the answer.
    window.__emisRefetch = function (name, mime) {
        if (!kept) { app.fileFailed(''); return; }
        var form = kept.form, data = new FormData(form);
        if (kept.button && kept.button.name) data.append(kept.button.name, kept.button.value);
        var multipart = (form.enctype || '').toLowerCase() === 'multipart/form-data';
        send(fetch(form.action || location.href, {
            method: 'POST', credentials: 'include', body: multipart ? data : new URLSearchParams(data)
        }).then(function (r) {
            if (!r.ok) throw new Error('HTTP ' + r.status);
            return r.blob();
        }), name, mime);
    };

    window.__emisFillLogin = function (user, pass) {
        var form = signInForm();
        if (!form) return;
        fill(accountOf(form), user);
        fill(passwordOf(form), pass);
    };

    window.__emisLoginsChanged = offer;

    // The page's print goes to the app, which prints the whole page.
    window.print = function () { app.print(); };

    offer();
})();
