/*
 * A black FrameLayout that builds a native ad from the JSON "layers" array, turning image layers
 * into full-size NativeImageLayer children stacked in array order and keeping link layers as URLs.
 * Each finger-up touch searches the link layers in order and reports the first one covering the
 * tap to the listener; since every link layer covers the whole view, the first link in the config
 * always wins. dispose passes on to each content layer, and onLayout sizes every image layer to
 * the view's full bounds.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {

    public interface Listener {
        void onLinkClicked(String url);
    }

    private final Listener mListener;

    /**
     * Link layers in config order; processTap uses the first match.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();
    /**
     * Layers that need dispose; only image layers are added here.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();

    public NativeView(Context context, Ad ad, JSONObject adConfig, Listener listener, AdManager adManager) {
        super(context);
        mListener = listener;

        setBackgroundColor(Color.BLACK);
        setupLayers(ad, adConfig, adManager);
        setupTapListener();
    }

    public void dispose() {
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
    }

    private void setupLayers(Ad ad, JSONObject adConfig, AdManager adManager) {
        try {
            // A missing layers array, a missing type or a non-object entry ends the loop, but
            // layers added before that stay; errors inside a single layer are caught in the add
            // methods.
            JSONArray layers = adConfig.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layerConfig = layers.getJSONObject(i);
                String type = layerConfig.getString("type");
                // Unknown types are logged and skipped without stopping the loop.
                if ("image".equals(type)) {
                    addImageLayer(layerConfig, ad, adManager);
                } else if ("link".equals(type)) {
                    addLinkLayer(layerConfig);
                } else {
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException exception) {
            Log.error("Bad native ad config");
        }

        requestLayout();
    }

    private void addImageLayer(JSONObject layerConfig, Ad ad, AdManager adManager) {
        try {
            int scaleType;
            // A missing or unrecognised scaleType falls back to aspect-fill.
            if (layerConfig.has("scaleType")) {
                String scaleTypeString = layerConfig.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeString)) {
                    scaleType = NativeContentLayer.ASPECT_FIT;
                } else if ("aspect-fill".equals(scaleTypeString)) {
                    scaleType = NativeContentLayer.ASPECT_FILL;
                } else {
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeString + ", using aspect-fill");
                    scaleType = NativeContentLayer.ASPECT_FILL;
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
                scaleType = NativeContentLayer.ASPECT_FILL;
            }

            String imageName = layerConfig.getString("image");
            // Image names are resolved relative to the ad's directory.
            String imagePath = new File(ad.getDir(), imageName).getAbsolutePath();

            int requiredOrientation;
            if (layerConfig.has("requiredOrientation")) {
                String requiredOrientationString = layerConfig.getString("requiredOrientation");
                if ("landscape".equals(requiredOrientationString)) {
                    requiredOrientation = NativeContentLayer.LANDSCAPE;
                } else if ("portrait".equals(requiredOrientationString)) {
                    requiredOrientation = NativeContentLayer.PORTRAIT;
                } else {
                    Log.warn("Unsupported required orientation type - " + requiredOrientationString + ", using none as default");
                    requiredOrientation = NativeContentLayer.BOTH;
                }

            } else {
                // Without requiredOrientation the layer is shown in both orientations.
                requiredOrientation = NativeContentLayer.BOTH;
            }

            NativeImageLayer imageLayer = new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, adManager);

            imageLayer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Later layers are added on top, so array order sets the stacking.
            addView(imageLayer);
            mContentLayers.add(imageLayer);
        } catch (JSONException exception) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(JSONObject layerConfig) {
        try {
            String urlString = layerConfig.getString("url");
            mLinks.add(new NativeLinkLayer(urlString));
        } catch (JSONException exception) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    private void setupTapListener() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event counts as a tap, while returning true for every event
                // consumes all touches; performClick runs any click handling set on the view.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    processTap(new Point(x, y));
                    v.performClick();
                }
                return true;
            }
        });
    }

    private void processTap(Point point) {
        // Stops at the first intersecting link, so at most one URL is reported per tap.
        for (NativeLinkLayer linkLayer : mLinks) {
            if (linkLayer.pointIntersects(point)) {
                openURL(linkLayer.getURL());
                break;
            }
        }
    }

    private void openURL(String url) {
        // The listener given to the constructor is called directly, without a null check.
        mListener.onLinkClicked(url);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (NativeContentLayer contentLayer : mContentLayers) {
            // Each image layer fills the view in the view's own coordinates; bounds 100,200 to
            // 500,900 lay the layer out at 0,0 to 400,700.
            if (contentLayer instanceof NativeImageLayer) {
                ((NativeImageLayer) contentLayer).layout(0, 0, right - left, bottom - top);
            }
        }
    }

}
