/*
 * Supplies the SDK version label and the JavaScript that an ad page runs to get an MRAID-style
 * API. The script defines three objects on the page. mraid keeps the ad's state, properties and
 * event listeners. richie adds analytics, form submission and persisted-parameter helpers.
 * richie.sdk turns their notifications into calls on a native object named RichieAndroidJSI.
 * Native code drives the page back through richie.sdk methods, which repost each event as a JSON
 * window message that mraid's message listener dispatches. Request callbacks wait in richie.sdk
 * under a numeric id until native code answers through executeCallback.
 */
package fi.selbenix.ads;

/**
 * Holds only static members, so callers use it without an instance, and its package-private access
 * keeps both members visible only inside fi.selbenix.ads.
 */
class RichieConstants {
    /**
     * A compile-time constant, so the Java compiler copies its value into every class that reads
     * it, and those classes must be recompiled to see a new value.
     */
    static final String SDK_VERSION = "62";

    static String getMraidJavascript() {
        // Native replies are matched to requests by id. richie.sdk's c() wraps a non-object
        // payload as {data: payload}, stores the callback under the current counter and sends
        // {requestIdentifier, payload} as JSON. For example, mraid.expand() in the default state
        // sends mraid.expand with id 0. When native calls executeCallback(0, text), the text is
        // parsed as JSON, or kept raw if parsing fails. An error field makes expand raise an error
        // event; otherwise the state becomes expanded and sizeChange fires with the expand width
        // and height. adWasLoaded clears stored callbacks and restarts ids at 0 before passing its
        // payload on.
        return "/**\n" +
                " * Richie Android MRAID 0.9.17 (build date: Tue May 31 2016)\n" +
                " * Copyright (c) 2012-2016 Example Company. All rights reserved.\n" +
                " */\n" +
                "var richie=richie||{},mraid=function(e,t,i){\"use strict\";function n(e,t){d(H,e,t)}function r(){d(B)}function a(e){d(U,e)}" +
                "function o(e){d(G,e)}function s(t,i){void 0===t&&void 0===i&&\"default\"===N&&(t=e.document.body.clientWidth,i=e.document.body.clientHeight)," +
                "d(F,t,i)}function c(){g(D),w(!1),A={},A.width=e.screen.width,A.height=e.screen.height,A.useCustomClose=!1,A.isModal=!0,A.isStatusBarHidden=" +
                "" +
                "!0,I.allowOrientationChange=!0,I.forceOrientation=\"none\",T={},e.addEventListener(\"message\",h,!1),b(\"fi.selbenix.creativeReadyNotification\")}function" +
                "" +
                " d(){var e=Array.prototype.slice.call(arguments);if(!e||0===e.length)throw new Error(\"No event name given\");var t=e.shift();if(L.hasOwnProperty(t)){var i," +
                "n=L[t];for(i=0;i<n.length;++i)\"function\"==typeof n[i]&&n[i].apply(z,e)}}function f(){s()}function u(){g(Y)}function h(e){var t;if(\"mocha-zero-t" +
                "" +
                "imeout\"!==e.data){try{t=JSON.parse(e.data)}catch(n){return}if(t.richieEvent){var r={\"fi.selbenix.adBecameVisible\":p,\"fi.selbenix.adWasDismissed\":v,\"fi.selbenix.adC" +
                "" +
                "loseButtonTapped\":y,\"fi.selbenix.adWasRemoved\":m,\"fi.selbenix.adWasLoaded\":l,\"fi.selbenix.mraidError\":P,\"fi.selbenix.requestAdDocumentSize\":O,\"fi.selbenix.sendSiz" +
                "" +
                "eChangeEvent\":f,\"fi.selbenix.setStateToResized\":u};r.hasOwnProperty(t.type)?r.hasOwnProperty(t.type)&&r[t.type](t.payload||void 0):i&&i.hasOwnProperty(\"" +
                "" +
                "sdk\")&&i.sdk.hasOwnProperty(\"handleEvent\")&&i.sdk.handleEvent(t)}}}function l(t){var n,a=!1;if(t){if(t.hasOwnProperty(\"isExpanded\")&&t.isExpanded&&(a=t.isE" +
                "" +
                "xpanded),t.hasOwnProperty(\"supports\"))for(n=0;n<t.supports.length;n++)$[t.supports[n]]=!0;t.hasOwnProperty(\"parameters\")&&(te=t.parameters),t.sdk&&t.sdkVersio" +
                "" +
                "n&&(_.sdk=t.sdk,_.version=t.sdkVersion),t.hasOwnProperty(\"creativeId\")&&(i._creativeId=t.creativeId),W={portrait:{width:t.screenPortraitWidth,height:t.scree" +
                "" +
                "nPortraitHeight},landscape:{width:t.screenLandscapeWidth,height:t.screenLandscapeHeight}},A.width=t.screenWidth||e.screen.width,A.height=t.screenHeight||e.s" +
                "" +
                "creen.height}C(),r(),g(a?q:J)}function p(){w(!0)}function v(){w(!1)}function m(){g(X),w(!1)}function y(){i&&i.captureTouchEvents&&(i.captureTouchEvents(!0)," +
                "" +
                "setTimeout(function(){e.focus(),t.activeElement.blur()},250)),N===q?g(J):N===J&&(g(X),w(!1))}function g(e){if(!e||K.indexOf(e)<0)n(\"invalid state c" +
                "" +
                "hange\",\"change state\");else{if(e===N&&e!==Y)return;N=e,a(N),b(\"fi.selbenix.creativeChangedStateNotification\",{stateName:e,expandProperties:A})}}function w(e)" +
                "" +
                "{e!==V&&(V=e,o(e))}function P(e){n(e.message,e.context||\"General error\")}function O(){var i={};i.width=e.document.width,i.height=e.document.height,i.scro" +
                "" +
                "llHeight=t.body.scrollHeight,i.scrollWidth=t.body.scrollWidth,b(\"fi.selbenix.requestedAdDocumentSizeNotification\",i)}function b(e,t,n){i&&i.hasOwnProper" +
                "" +
                "ty(\"sdk\")&&i.sdk.hasOwnProperty(\"handleMessage\")&&i.sdk.handleMessage(e,t,n)}function C(){var n,r,a,o={},s=[\"richie-modal-browser\",\"richie-modal-browser-" +
                "" +
                "https\",\"richie-external\",\"richie-external-https\"];for(n=0;n<s.length;n++)o[s[n]]=t.querySelectorAll('[href^=\"'+s[n]+'://\"]');a=function(e){return e." +
                "" +
                "preventDefault(),z.open(this.href),!1};for(r in o)if(o.hasOwnProperty(r)){var c=o[r];for(n=0;n<c.length;n++){var d=c[n],f=/https/.test(d)?\"https\":\"htt" +
                "" +
                "p\",u=d.href.replace(r,f);d.href=u,d.addEventListener(\"click\",a,!1)}}e.Richie||(e.Richie={}),e.Richie.addEvent=function(e,t){var r=E(e);if(r)if(1===r.length" +
                "" +
                "&&\"type\"===r[0].toLowerCase())i.addEvent(e[r[0]]);else{var a=[];for(n=0;n<r.length;n++)a.push(r[n]),a.push(e[r[n]]);i.addEvent(a)}\"function\"==typeof t&&t" +
                "" +
                "()},e.ORMMAReady&&\"function\"==typeof e.ORMMAReady&&e.ORMMAReady()}function E(e){if(e){var t,i=[];for(t in e)e.hasOwnProperty(t)&&i.push(t);return i}}function " +
                "" +
                "k(e){return\"number\"==typeof e&&e%1===0}function x(e){return!!(k(e.width)&&k(e.height)&&k(e.offsetX)&&k(e.offsetY))}function S(){return e.matchMe" +
                "" +
                "dia(\"(orientation: portrait)\").matches?\"portrait\":\"landscape\"}var N,z={},R=\"2.0\",L={},M=\"inline\",V=!1,A={},I={},T={},W={},_={},B=\"ready\",H" +
                "" +
                "=\"error\",U=\"stateChange\",G=\"viewableChange\",F=\"sizeChange\",j=[B,H,U,G,F],D=\"loading\",J=\"default\",q=\"expanded\",X=\"hidden\",Y=\"resized" +
                "" +
                "\",K=[D,J,q,X,Y],Q=[\"portrait\",\"landscape\",\"none\"],Z=[\"top-left\",\"top-right\",\"center\",\"bottom-left\",\"bottom-right\",\"top-center\"," +
                "" +
                "\"bottom-center\",\"none\"];A.width=e.screen.width,A.height=e.screen.height,A.useCustomClose=!1,A.isModal=!0,A.isStatusBarHidden=!0,I.allowOrientation" +
                "" +
                "Change=!0,I.forceOrientation=\"none\",W={portait:void 0,landscape:void 0};var $={},ee=[\"sms\",\"tel\",\"calendar\",\"storePicture\",\"inlineVideo\"],te={};retu" +
                "" +
                "rn z.getVersion=function(){return R},z.getState=function(){return N},z.getPlacementType=function(){return M},z.isViewable=function(){return V},z.addEventLi" +
                "" +
                "stener=function(e,t){return j.indexOf(e)<0?void n(\"Invalid event\",\"addEventListener\"):\"function\"!=typeof t?void n(\"Listener must be a function\"," +
                "" +
                "\"addEventListener\"):void(L.hasOwnProperty(e)?L[e].push(t):L[e]=[t])},z.removeEventListener=function(e,t){if(j.indexOf(e)<0)return void n(\"Invalid event\",\"removeEventListener\");if(" +
                "" +
                "\"function\"!=typeof t)return void n(\"Listener must be a function\",\"removeEventListener\");var i;L.hasOwnProperty(e)&&(i=L[e],i.indexOf(t)>=0&&i.splice(i.indexOf(t),1))},z.getEventList" +
                "" +
                "eners=function(){return L},z._removeAllEventListeners=function(){var e;for(e in L)L.hasOwnProperty(e)&&delete L[e]},z.expand=function(e){if(N!==q)if(N===J||N" +
                "" +
                "===Y){var t={expandProperties:A,orientationProperties:I};e&&(t.url=e),b(\"fi.selbenix.expandNotification\",t,function(e){e?n(e.message,\"expand\"):(g(q),s(A.widt" +
                "" +
                "h,A.height))})}else n(\"Creative can't be expanded, the state is invalid.\",\"expand\")},z.resize=function(){return x(T)?N===q?n(\"Can't resize expanded s" +
                "" +
                "tate\",\"resize\"):void(N!==J&&N!==Y||b(\"fi.selbenix.resizeNotification\",{resizeProperties:T},function(e){e?n(e.message,\"resize\"):(g(Y),s(T.width,T.height))})):n" +
                "" +
                "(\"Resize properties not set\",\"resize\")},z.close=function(){N!==X&&(N===q||N===Y?(b(\"fi.selbenix.closeNotification\",{fromState:N,toState:J}),g(J)):N===J&&" +
                "" +
                "\"interstitial\"===M&&(b(\"fi.selbenix.closeNotification\",{fromState:J,toState:X}),g(X),w(!1)))},z.getExpandProperties=function(){return A},z.setExpandProp" +
                "" +
                "erties=function(e){N===q?n(\"Can't set expandProperties when the ad is in expanded state\",\"setExpandProperties\"):(A.width=e.hasOwnProperty(\"wi" +
                "" +
                "dth\")?e.width:A.width,A.height=e.hasOwnProperty(\"height\")?e.height:A.height,A.useCustomClose=e.hasOwnProperty(\"useCustomClose\")?e.useCustomClose:" +
                "" +
                "A.useCustomClose,A.isStatusBarHidden=e.hasOwnProperty(\"isStatusBarHidden\")?e.isStatusBarHidden:A.isStatusBarHidden,A.isModal=!0)},z.setOrientationProper" +
                "" +
                "ties=function(e){if(Object.prototype.hasOwnProperty.call(e,\"forceOrientation\")&&Q.indexOf(e.forceOrientation)<0)return n(\"Invalid value for forceOrientatio" +
                "" +
                "n\",\"setOrientationProperties\");var t=I.allowOrientationChange;if(Object.prototype.hasOwnProperty.call(e,\"allowOrientationChange\")){if(e.allowOrientationCh" +
                "" +
                "ange!==!0&&e.allowOrientationChange!==!1)return n(\"Invalid value for allowOrientationChange\",\"setOrientationProperties\");t=e.allowOrientationChange}I." +
                "" +
                "allowOrientationChange=t,I.forceOrientation=e.forceOrientation||I.forceOrientation,b(\"fi.selbenix.orientationPropertiesChangeNotification\",I)},z.getOrien" +
                "" +
                "tationProperties=function(){return I},z.setResizeProperties=function(e){if(x(e)){var t=e.customClosePosition,i=e.allowOffscreen;-1===Z.indexOf(t)&&(t=\"to" +
                "" +
                "p-right\"),T.width=e.width,T.height=e.height,T.offsetX=e.offsetX,T.offsetY=e.offsetY,T.customClosePosition=t,e.hasOwnProperty(\"allowOffscreen\")?T.allow" +
                "" +
                "Offscreen=!!i:T.allowOffscreen=!0}else n(\"invalid properties object\",\"setResizeProperties\")},z.getResizeProperties=function(){return T},z.getCurrentPositio" +
                "" +
                "n=function(){return i._getParameter(\"currentPosition\")},z.getDefaultPosition=function(){return i._getParameter(\"defaultPosition\")},z.getMaxSize=functio" +
                "" +
                "n(){return i._getParameter(\"maxSize\")},z.getScreenSize=function(){return W[S()]},z.useCustomClose=function(e){A.useCustomClose=!!e,b(\"fi.selbenix.creative" +
                "" +
                "UsesCustomClose\",{useCustomClose:e,expandProperties:A,orientationProperties:I})},z.open=function(e,t){if(!e)return void n(\"no url given\",\"open\");var i={u" +
                "" +
                "rl:e};t&&\"string\"==typeof t&&(i.target=t),b(\"fi.selbenix.openUrlNotification\",i)},z.supports=function(e){return!e||ee.indexOf(e)<0?(n(\"Invalid feature\"," +
                "" +
                "\"supports\"),!1):$[e]||!1},z.createCalendarEvent=function(e){$.hasOwnProperty(\"calendar\")&&$.calendar===!0?b(\"fi.selbenix.createCalendarEvent\",e):n(\"Cale" +
                "" +
                "ndar events not supported by the device\",\"createCalendarEvent\")},z.storePicture=function(e){$.hasOwnProperty(\"storePicture\")&&$.storePicture===!0?b(\"fi.s" +
                "" +
                "elbenix.storePicture\",e):n(\"Storing a picture not supported by the device\",\"storePicture\")},z.playVideo=function(e){$.hasOwnProperty(\"inlineVideo\")&&$.in" +
                "" +
                "lineVideo===!0?b(\"fi.selbenix.playVideo\",e):n(\"Playing a video is not supported by the device\",\"playVideo\")},z.parameters=function(){return te},z._reset=functio" +
                "" +
                "n(){e.removeEventListener(\"message\",h,!1),c()},c(),z}(window,document,richie),richie=function(e){\"use strict\";var t={};return e.canOpenURL=function(t,i){e&&e." +
                "" +
                "hasOwnProperty(\"sdk\")&&e.sdk.hasOwnProperty(\"handleMessage\")&&e.sdk.handleMessage(\"fi.selbenix.canOpenURLNotification\",{url:t},i)},e.addEvent=function(t,i){if" +
                "" +
                "(Array.isArray(t)===!1&&\"string\"!=typeof t)throw new Error(\"Invalid event data\");if(i&&\"number\"!=typeof i)throw new Error(\"Invalid duration value\");var n=Arr" +
                "" +
                "ay.isArray(t)?t:[t],r=function(e){return\"string\"==typeof e&&e.length>0};n.every(r)||(\"object\"==typeof console,n=n.map(String)),e&&e.hasOwnProperty(\"sdk\")&&e." +
                "" +
                "sdk.hasOwnProperty(\"handleMessage\")&&e.sdk.handleMessage(\"fi.selbenix.analyticsNotification\",{payload:n,duration:i})},e.setGlobalPersistedParameter=function(t,i" +
                "" +
                "){if(!t||\"string\"!=typeof t||0===t.length)throw new Error(\"Key must be a string\");if(\"string\"!=typeof i&&null!==i)throw new Error(\"Value must be a string o" +
                "" +
                "r null\");e._postMessage(\"fi.selbenix.setGlobalPersistedParameter\",{key:t,value:i})},e.getGlobalPersistedParameter=function(t,i){if(!t||\"string\"!=typeof t||0===" +
                "" +
                "t.length)throw new Error(\"Key must be a string\");if(\"function\"!=typeof i)throw new Error(\"Invalid callback function\");e._postMessage(\"fi.selbenix.getGlobal" +
                "" +
                "PersistedParameter\",{key:t},i)},e._postMessage=function(t,i,n){e&&e.hasOwnProperty(\"sdk\")&&e.sdk.hasOwnProperty(\"handleMessage\")&&e.sdk.handleMessage(t,i" +
                "" +
                ",n)},e.submitForm=function(t,i){if(!t||\"FORM\"!==t.nodeName)throw new Error(\"Not a valid form\");i&&\"function\"==typeof i||(i=null);var n=e._serializeForm(t);" +
                "" +
                "e&&e.hasOwnProperty(\"sdk\")&&e.sdk.hasOwnProperty(\"handleMessage\")&&e.sdk.handleMessage(\"fi.selbenix.submitFormNotification\",{payload:n},function(e){\"function\"" +
                "" +
                "==typeof i&&i(e)})},e._serializeForm=function(e){var t,i,n,r,a=[\"text\",\"password\",\"button\",\"hidden\",\"submit\",\"color\",\"date\",\"datetime-local\",\"e" +
                "" +
                "mail\",\"month\",\"number\",\"range\",\"search\",\"tel\",\"time\",\"url\",\"week\"],o=e.elements,s={};for(t=0;t<o.length;++t)if(o[t].name)switch(o[t].nodeName){c" +
                "" +
                "ase\"INPUT\":n=o[t].type.toLowerCase(),a.indexOf(n)>=0&&o[t].value?s[o[t].name]=o[t].value:\"checkbox\"===n&&o[t].checked?(r=s[o[t].name]||[],o[t].value&&r.push(" +
                "" +
                "o[t].value),s[o[t].name]=r):\"radio\"===n&&o[t].checked&&(s[o[t].name]=o[t].value||o[t].name);break;case\"TEXTAREA\":o[t].value&&(s[o[t].name]=o[t].value);brea" +
                "" +
                "k;case\"SELECT\":if(n=o[t].type.toLowerCase(),\"select-one\"===n)s[o[t].name]=o[t].value;else if(\"select-multiple\"===n){r=s[o[t].name]||[];var c=o[t].getElementsByT" +
                "" +
                "agName(\"option\");for(i=0;i<c.length;i++)c[i].selected&&r.push(c[i].value);r.length>0&&(s[o[t].name]=r)}}return s},e._setParameter=function(e,i){if([\"string" +
                "" +
                "\",\"number\",\"object\",\"boolean\"].indexOf(typeof i)<0)throw new Error(\"Invalid value type\");t[e]=i},e._getParameter=function(e){return t[e]},e}(richie),richie=rich" +
                "" +
                "ie||{};richie.sdk=function(e){\"use strict\";function t(e){c(\"mraid.supports\",null,function(t,i){e&&\"function\"==typeof e&&(!t&&i.hasOwnProperty(\"supports\")?e(i.suppo" +
                "" +
                "rts):e())})}function i(e,t){c(e,t,function(e,t){})}function n(e,t){c(\"richie.canOpenURL\",{url:e},function(e,i){t&&\"function\"==typeof t&&t(!e&&i.hasOwnProperty(\"c" +
                "" +
                "anOpenURL\")?i.canOpenURL:!1)})}function r(e,t){c(\"richie.submitForm\",{jsonform:JSON.stringify(e)},function(e,i){t&&\"function\"==typeof t&&t(!e&&i.hasOwnProperty(\"s" +
                "" +
                "uccess\")?!0:!1)})}function a(e){c(\"richie.analyticsevent\",e,function(e,t){})}function o(e,t){c(\"richie.getGlobalPersistedParameter\",e,function(e,i){t(!e&&i.hasOwnProper" +
                "" +
                "ty(\"value\")?i.value:null)})}function s(e,t){var i=f[e];if(i){var n;try{n=JSON.parse(t)}catch(r){n=t}n.error?i(n.error):i(null,n)}}function c(t,i,n){\"object\"!=typeof i&&(" +
                "" +
                "i={data:i});var r={requestIdentifier:u,payload:i};f[u]=n,u++,e.RichieAndroidJSI.postMessage(t,JSON.stringify(r),n)}function d(t){var i={type:t.type,x:null,y:null,ric" +
                "" +
                "hieEvent:!0};t.hasOwnProperty(\"payload\")&&(i.payload=t.payload),e.postMessage(JSON.stringify(i),\"*\")}var f={},u=0,h={adBecameVisible:function(){d({type:\"fi.selbenix.ad" +
                "" +
                "BecameVisible\"})},adWasLoaded:function(e){f={},u=0,d({type:\"fi.selbenix.adWasLoaded\",payload:e})},adWasDismissed:function(){d({type:\"fi.selbenix.adWasDismissed\"})},adW" +
                "" +
                "asRemoved:function(){d({type:\"fi.selbenix.adWasRemoved\"})},adCloseButtonTapped:function(){d({type:\"fi.selbenix.adCloseButtonTapped\"})},executeCallback:s,handleMessage:functio" +
                "" +
                "n(e,s,c){switch(e){case\"fi.selbenix.requestSupportedFeaturesNotification\":t(c);break;case\"fi.selbenix.openUrlNotification\":i(\"mraid.open\",s);break;case\"fi.selbenix.canO" +
                "" +
                "penURLNotification\":n(s.url,c);break;case\"fi.selbenix.analyticsNotification\":a({event_name_path:s.payload});break;case\"fi.selbenix.createCalendarEvent\":i(\"mraid.createCal" +
                "" +
                "endarEvent\",s);break;case\"fi.selbenix.storePicture\":i(\"mraid.storePicture\",s);break;case\"fi.selbenix.playVideo\":i(\"mraid.playVideo\",s);break;case\"fi.selbenix.submitFormN" +
                "" +
                "otification\":r(s.payload,c);break;case\"fi.selbenix.expandNotification\":i(\"mraid.expand\",s,c);break;case\"fi.selbenix.closeNotification\":i(\"mraid.close\",s);break;case\"fi" +
                "" +
                ".selbenix.orientationPropertiesChangeNotification\":i(\"mraid.orientationPropertiesChanged\",s);break;case\"fi.selbenix.resizeNotification\":i(\"mraid.resize\",s);break;case\"fi" +
                "" +
                ".selbenix.creativeUsesCustomClose\":i(\"mraid.useCustomClose\",s);break;case\"fi.selbenix.setGlobalPersistedParameter\":i(\"richie.setGlobalPersistedParameter\",s);break;cas" +
                "" +
                "e\"fi.selbenix.getGlobalPersistedParameter\":o(s,c)}},mraidError:function(e,t){d({type:\"fi.selbenix.mraidError\",payload:{message:e,context:t}})},sendSizeChangeEvent:function()" +
                "" +
                "{d({type:\"fi.selbenix.sendSizeChangeEvent\"})},setStateToResized:function(){d({type:\"fi.selbenix.setStateToResized\"})}};return h}(window,document);";
    }
}
