/*
 * The layout snapshot: installed in the page by the Chrome driver. In the pooled browser
 * (window.__melvatroDriver) the driver calls __melvatroReady, __melvatroMark, __melvatroFinish or
 * __melvatroDom and reads the kept text with __melvatroPiece; without the driver the script
 * finishes the live document itself once the page has loaded and is ready, for --dump-dom.
 */
(function () {
    var kept = '';

    function round(v) {
        return Math.round(v * 100) / 100;
    }

    // window.__melvatroMedia: style rules under @media of these types apply too
    function applyMedia() {
        var types = (window.__melvatroMedia || '').split(',').filter(Boolean);
        if (!types.length) return;
        function widen(list) {
            for (var i = list.length - 1; i >= 0; i--) {
                var m = /^(only\s+)?([a-z-]+)(.*)$/i.exec(list[i]);
                if (m && types.indexOf(m[2].toLowerCase()) >= 0) list.appendMedium('all' + m[3]);
            }
        }
        function walk(rules) {
            for (var i = 0; i < rules.length; i++) {
                if (rules[i].media) widen(rules[i].media);
                if (rules[i].cssRules) walk(rules[i].cssRules);
                if (rules[i].styleSheet) walk(rules[i].styleSheet.cssRules);
            }
        }
        for (var i = 0; i < document.styleSheets.length; i++) {
            widen(document.styleSheets[i].media);
            try {
                walk(document.styleSheets[i].cssRules);
            } catch (e) {
                // the rules of a sheet from another origin cannot be read
            }
        }
    }

    // window.__melvatroCanvasVector: the 2D drawing calls of every canvas are recorded, so the
    // result carries them instead of an image
    if (window.__melvatroCanvasVector && window.CanvasRenderingContext2D) {
        var proto = CanvasRenderingContext2D.prototype;
        var record = function (context, name, args) {
            var calls = context.canvas.__melvatroCalls || (context.canvas.__melvatroCalls = []);
            calls.push([name].concat(Array.prototype.map.call(args, function (a) {
                return a !== null && typeof a === 'object' ? String(a.src || a) : a;
            })));
        };
        Object.getOwnPropertyNames(proto).forEach(function (name) {
            var d = Object.getOwnPropertyDescriptor(proto, name);
            if (typeof d.value === 'function' && name !== 'constructor') {
                proto[name] = function () {
                    record(this, name, arguments);
                    return d.value.apply(this, arguments);
                };
            } else if (d.set) {
                Object.defineProperty(proto, name, {
                    configurable: true, get: d.get, set: function (v) {
                        record(this, '=' + name, [v]);
                        d.set.call(this, v);
                    }
                });
            }
        });
    }

    /** Resolves once the document's fonts and images are loaded. */
    window.__melvatroReady = function () {
        applyMedia();
        var waits = [document.fonts.ready];
        Array.prototype.forEach.call(document.images, function (img) {
            if (!img.complete) waits.push(new Promise(function (done) {
                img.addEventListener('load', done);
                img.addEventListener('error', done);
            }));
        });
        return Promise.all(waits).then(function () {
            return 1;
        });
    };

    /** Marks the elements with text of their own with data-melvatro-f and returns how many. */
    window.__melvatroMark = function () {
        var all = document.querySelectorAll('body, body *:not(script):not(style)'), n = 0;
        for (var i = 0; i < all.length; i++) {
            for (var c = all[i].firstChild; c; c = c.nextSibling) {
                if (c.nodeType === 3 && /\S/.test(c.data)) {
                    all[i].setAttribute('data-melvatro-f', '');
                    n++;
                    break;
                }
            }
        }
        return n;
    };

    /**
     * Records the boxes, the faces of the marked elements (usedFaces: index -> CSS names) and the
     * canvas content, adds the melvatro-layout meta, or melvatro-layout-error when the layout
     * cannot be taken, and with keep keeps the serialized document and returns its length.
     */
    window.__melvatroFinish = function (usedFaces, keep) {
        var meta = document.createElement('meta');
        try {
            if (!document.body) throw new Error('the document has no body');
            var all = document.querySelectorAll('body, body *'), boxes = [], i;
            // every box is measured before any attribute is set, so the layout is taken once
            for (i = 0; i < all.length; i++) {
                var r = all[i].getBoundingClientRect();
                boxes.push(round(r.left + window.pageXOffset) + ',' + round(r.top + window.pageYOffset)
                        + ',' + round(r.width) + ',' + round(r.height));
            }
            var width = window.innerWidth;
            var height = (document.scrollingElement || document.documentElement).scrollHeight;
            for (i = 0; i < all.length; i++) all[i].setAttribute('data-melvatro-box', boxes[i]);
            var marked = document.querySelectorAll('[data-melvatro-f]');
            for (i = 0; usedFaces && i < marked.length; i++) {
                if (usedFaces[i]) marked[i].setAttribute('data-melvatro-f', usedFaces[i].join(','));
            }
            Array.prototype.forEach.call(document.querySelectorAll('canvas'), function (canvas) {
                try {
                    canvas.setAttribute('data-melvatro-canvas', window.__melvatroCanvasVector
                            ? JSON.stringify(canvas.__melvatroCalls || []) : canvas.toDataURL());
                } catch (e) {
                    // a canvas tainted by another origin cannot be read
                }
            });
            meta.setAttribute('name', 'melvatro-layout');
            meta.setAttribute('content', width + 'x' + height);
        } catch (e) {
            meta.setAttribute('name', 'melvatro-layout-error');
            meta.setAttribute('content', String(e && e.message || e));
        }
        (document.head || document.documentElement).appendChild(meta);
        if (!keep) return 0;
        kept = document.documentElement.innerHTML;
        return kept.length;
    };

    /** Keeps the whole document as the page's scripts left it and returns its length. */
    window.__melvatroDom = function () {
        kept = (document.doctype ? '<!DOCTYPE ' + document.doctype.name + '>' : '')
                + document.documentElement.outerHTML;
        return kept.length;
    };

    /** The part of the kept text from from, at most n characters. */
    window.__melvatroPiece = function (from, n) {
        return kept.substr(from, n);
    };

    if (!window.__melvatroDriver) {
        var finish = function () {
            window.__melvatroReady().then(function () {
                window.__melvatroFinish(null, false);
            });
        };
        if (document.readyState === 'complete') finish(); else window.addEventListener('load', finish);
    }
})();
