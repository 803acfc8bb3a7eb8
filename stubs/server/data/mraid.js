/*
 * Stand-in MRAID script of the ads server (served as /android/mraid/62.mraid.js): window.mraid and window.richie
 * for ad pages. Requests go to the SDK as RichieAndroidJSI.postMessage(base, {"requestIdentifier", "payload"}, id);
 * the SDK calls richie.sdk.adWasLoaded/adBecameVisible/adWasDismissed/executeCallback.
 */
var richie = window.richie || {};
var mraid = (function () {
    "use strict";
    var state = "loading", viewable = false, listeners = {}, supported = {}, callbacks = {}, nextRequest = 0;

    function fire(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        (listeners[event] || []).forEach(function (listener) { listener.apply(null, args); });
    }

    function post(base, payload, callback) {
        if (typeof payload !== "object" || payload === null) {
            payload = {data: payload};
        }
        var id = nextRequest++;
        callbacks[id] = callback;
        window.RichieAndroidJSI.postMessage(base, JSON.stringify({requestIdentifier: id, payload: payload}), String(id));
    }

    function setState(newState) {
        state = newState;
        fire("stateChange", state);
    }

    function setViewable(isViewable) {
        if (viewable !== isViewable) {
            viewable = isViewable;
            fire("viewableChange", viewable);
        }
    }

    richie.sdk = {
        adWasLoaded: function (info) {
            ((info && info.supports) || []).forEach(function (feature) { supported[feature] = true; });
            setState("default");
            fire("ready");
        },
        adBecameVisible: function () { setViewable(true); },
        adWasDismissed: function () { setViewable(false); },
        adWasRemoved: function () { setViewable(false); setState("hidden"); },
        executeCallback: function (id, json) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) {
                callback(JSON.parse(json));
            }
        }
    };
    richie.addEvent = function (namePath) {
        post("richie.analyticsevent", {event_name_path: [].concat(namePath).map(String)});
    };
    richie.setGlobalPersistedParameter = function (key, value) {
        post("richie.setGlobalPersistedParameter", {key: key, value: value});
    };
    richie.getGlobalPersistedParameter = function (key, callback) {
        post("richie.getGlobalPersistedParameter", {key: key}, function (result) { callback(result.value); });
    };

    function unsupported(feature, action) {
        fire("error", feature + " is not supported by the device", action);
    }

    return {
        getVersion: function () { return "2.0"; },
        getState: function () { return state; },
        getPlacementType: function () { return "inline"; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supported[feature] === true; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { post("mraid.open", {url: url}); },
        close: function () { post("mraid.close", {}); },
        expand: function (url) { post("mraid.expand", url ? {url: url} : {}); },
        useCustomClose: function (useCustomClose) { post("mraid.useCustomClose", {useCustomClose: !!useCustomClose}); },
        createCalendarEvent: function (event) {
            if (supported.calendar) {
                post("mraid.createCalendarEvent", event);
            } else {
                unsupported("calendar", "createCalendarEvent");
            }
        },
        storePicture: function (url) {
            if (supported.storePicture) {
                post("mraid.storePicture", url);
            } else {
                unsupported("storePicture", "storePicture");
            }
        },
        playVideo: function (url) { post("mraid.playVideo", url); }
    };
}());
window.mraid = mraid;
window.richie = richie;
