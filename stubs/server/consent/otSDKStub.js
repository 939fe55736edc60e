/*
 * Stand-in for the consent CDN's stub script (README "Stand-ins"). It loads the domain's data cached beside the
 * page (<domain id>.js sets window[<domain id>]), shows its cookie groups as a banner and a preference centre, and
 * hands the choices to the app through the page's OTBridge interface.
 */
(function () {
    var domainId = document.currentScript.getAttribute('data-domain-script');
    var OneTrust = window.OneTrust = window.OneTrust || {otCookieData: []};
    var bridge = window.OTBridge;
    var domain;

    function cookie(name) {
        var cookies = OneTrust.otCookieData || [];
        for (var i = 0; i < cookies.length; i++) {
            if (cookies[i].name === name) return cookies[i].value;
        }
        return null;
    }

    function storedGroups() {
        var groups = {};
        var match = /(?:^|&)groups=([^&]*)/.exec(cookie('OptanonConsent') || '');
        if (match) {
            decodeURIComponent(match[1]).split(',').forEach(function (entry) {
                groups[entry.split(':')[0]] = entry.split(':')[1] === '1';
            });
        }
        return groups;
    }

    function save(allowAll) {
        var groups = [], purposes = [];
        domain.groups.forEach(function (group) {
            var box = document.getElementById('group-' + group.id);
            var on = group.alwaysActive || allowAll || (box !== null && box.checked);
            groups.push(group.id + ':' + (on ? 1 : 0));
            purposes.push({Id: group.id, TransactionType: on ? 'CONFIRMED' : 'WITHDRAWN'});
        });
        var now = new Date().toISOString();
        OneTrust.otCookieData = [
            {name: 'OptanonConsent', value: 'datestamp=' + encodeURIComponent(now) + '&groups=' + encodeURIComponent(groups.join(','))},
            {name: 'OptanonAlertBoxClosed', value: now}
        ];
        var integration = domain.ConsentIntegrationData;
        var payload = JSON.parse(JSON.stringify(integration.consentPayload));
        payload.purposes = purposes;
        bridge.evaluateOptanonCookieData(JSON.stringify(OneTrust.otCookieData));
        bridge.evaluateConsentLoggingPayload(JSON.stringify({consentApi: integration.consentApi, consentPayload: payload}));
        bridge.evaluateIsConsentGiven('true');
        bridge.evaluateShowAlertNotice('true');
    }

    function show(parts) {
        var root = document.getElementById('consent');
        root.innerHTML = '<h2></h2><p></p>';
        root.firstChild.textContent = domain.title;
        root.lastChild.textContent = domain.text;
        parts.forEach(function (part) { root.appendChild(part); });
    }

    function button(text, secondary, onClick) {
        var b = document.createElement('button');
        b.textContent = text;
        if (secondary) b.className = 'secondary';
        b.onclick = onClick;
        return b;
    }

    OneTrust.IsAlertBoxClosedAndValid = function () {
        return cookie('OptanonAlertBoxClosed') !== null;
    };

    window.Optanon = {
        ToggleInfoDisplay: function () {
            var stored = storedGroups();
            var parts = domain.groups.map(function (group) {
                var label = document.createElement('label');
                label.innerHTML = '<input type="checkbox"> ';
                label.firstChild.id = 'group-' + group.id;
                label.firstChild.checked = group.alwaysActive || stored[group.id] === true;
                label.firstChild.disabled = group.alwaysActive === true;
                label.appendChild(document.createTextNode(group.name));
                return label;
            });
            parts.push(button('Save choices', false, function () { save(false); }));
            parts.push(button('Allow all', true, function () { save(true); }));
            show(parts);
        }
    };

    var data = document.createElement('script');
    data.src = domainId + '.js';
    data.onload = function () {
        domain = window[domainId];
        bridge.evaluateDomainData(JSON.stringify(domain));
        bridge.evaluateIsConsentGiven(String(OneTrust.IsAlertBoxClosedAndValid()));
        bridge.evaluateShowAlertNotice('true');
        show([button('Allow all', false, function () { save(true); }),
            button('Choose', true, function () { window.Optanon.ToggleInfoDisplay(); })]);
        if (window.OptanonWrapper) window.OptanonWrapper();
    };
    document.head.appendChild(data);
})();
