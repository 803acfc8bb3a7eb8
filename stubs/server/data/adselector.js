/*
 * Stand-in ad selector of the ads server, served as /android/<appId>/adselector.js with the server's ads in place of
 * the ads placeholder. The SDK runs it in a hidden web view: var as = new AdSelector(), then as.initWithState,
 * as.enableAd, as.getAdList, as.getAd, as.didShowAdForSlot, as.didNotShowAdForSlot and as.getState; the answers go
 * back through richieAndroid.postMessage(base, json). A slot gets an ad after every SLOT_INTERVAL page views, the
 * enabled (downloaded) ad shown least so far; the state keeps the page views since the last ad and the show counts.
 */
var AdSelector = (function () {
    "use strict";
    var ADS = ${ads};
    var SLOT_INTERVAL = 2;

    function reply(base, value) {
        window.richieAndroid.postMessage(base, typeof value === "string" ? value : JSON.stringify(value));
    }

    function AdSelector() {
        this.state = {pageViewsSinceAd: SLOT_INTERVAL - 1, shown: {}};
        this.enabled = {};
    }

    AdSelector.prototype.initWithState = function (state) {
        try {
            var restored = JSON.parse(state);
            if (typeof restored.pageViewsSinceAd === "number" && typeof restored.shown === "object") {
                this.state = restored;
            }
        } catch (e) {
            /* an unreadable state leaves the initial one */
        }
    };

    AdSelector.prototype.enableAd = function (id) {
        this.enabled[id] = true;
    };

    AdSelector.prototype.getAdList = function () {
        reply("getAdList", ADS);
    };

    AdSelector.prototype.getAd = function (params, alwaysReturnAd) {
        var state = this.state, enabled = this.enabled, chosen = null;
        state.pageViewsSinceAd++;
        if (state.pageViewsSinceAd >= SLOT_INTERVAL) {
            ADS.forEach(function (ad) {
                if (enabled[ad.id] && (chosen === null || (state.shown[ad.id] || 0) < (state.shown[chosen] || 0))) {
                    chosen = ad.id;
                }
            });
        }
        if (chosen !== null) {
            state.pageViewsSinceAd = 0;
        }
        if (chosen !== null || alwaysReturnAd) {
            reply("getAd", {currentState: JSON.stringify(state), id: chosen === null ? "null" : chosen, params: params});
        }
    };

    AdSelector.prototype.didShowAdForSlot = function (id, slotName) {
        this.state.shown[id] = (this.state.shown[id] || 0) + 1;
    };

    AdSelector.prototype.didNotShowAdForSlot = function (id, slotName) {
        /* the slot may take an ad again at the next page view */
        this.state.pageViewsSinceAd = SLOT_INTERVAL - 1;
    };

    AdSelector.prototype.getState = function () {
        reply("getState", JSON.stringify(this.state));
    };

    return AdSelector;
}());
