// Reports each press and release in the page to the viewer (window._adobedps_native_overlay.jsEvent),
// with whether the page's own handlers consumed it, so that unconsumed taps reach the reader's
// gestures. Injected by DpsWebViewClient when a page starts loading.
(function () {
    if (window.__dpsEventBridge || !window._adobedps_native_overlay) {
        return;
    }
    window.__dpsEventBridge = true;
    function report(type, e) {
        var p = e.changedTouches && e.changedTouches.length ? e.changedTouches[0] : e;
        window._adobedps_native_overlay.jsEvent(type, Math.round(p.clientX || 0), Math.round(p.clientY || 0), e.defaultPrevented === true);
    }
    window.addEventListener('touchstart', function (e) { report('mousedown', e); }, false);
    window.addEventListener('touchend', function (e) { report('mouseup', e); }, false);
    window.addEventListener('mousedown', function (e) { report('mousedown', e); }, false);
    window.addEventListener('mouseup', function (e) { report('mouseup', e); }, false);
})();
