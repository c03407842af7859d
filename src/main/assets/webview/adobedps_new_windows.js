// Hands links that would open a new window (window.open, target="_blank"), and navto: and goto:
// links, which the web view itself does not load, to the viewer
// (window._adobedps_native_overlay.openInNewWindow), which routes navto:, goto:, file: and
// other links. Injected by DpsWebViewClient when a page has finished loading.
(function () {
    if (window.__dpsNewWindows || !window._adobedps_native_overlay) {
        return;
    }
    window.__dpsNewWindows = true;
    window.open = function (url) {
        window._adobedps_native_overlay.openInNewWindow(String(url));
        return null;
    };
    document.addEventListener('click', function (e) {
        var a = e.target;
        while (a && a.tagName !== 'A') {
            a = a.parentNode;
        }
        if (a && a.href && (a.target === '_blank' || /^(navto|goto):/i.test(a.href))) {
            e.preventDefault();
            window._adobedps_native_overlay.openInNewWindow(a.href);
        }
    }, false);
})();
