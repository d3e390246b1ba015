// Stand-in for Lottie's LottieAnimationView: a plain view that reads the animation JSON (its length and first solid colour), draws that colour and runs its listeners' start/repeat/end on the animation's timing.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LottieAnimationView extends View {

    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** What the listeners are told about, as the real view hands them its animator. */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean autoPlay;
    private boolean loop;
    private boolean playing;
    private long durationMs;
    private int color = Color.TRANSPARENT;
    private String compositionName;

    private final Runnable passEnd = new Runnable() {
        @Override
        public void run() {
            if (loop) {
                for (Animator.AnimatorListener l : new ArrayList<>(listeners)) {
                    l.onAnimationRepeat(animator);
                }
                if (playing) {
                    handler.postDelayed(this, durationMs);
                }
            } else {
                playing = false;
                for (Animator.AnimatorListener l : new ArrayList<>(listeners)) {
                    l.onAnimationEnd(animator);
                }
            }
        }
    };

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String fileName = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("lottie_fileName".equals(name)) {
                fileName = attrs.getAttributeValue(i);
            } else if ("lottie_autoPlay".equals(name)) {
                autoPlay = attrs.getAttributeBooleanValue(i, false);
            } else if ("lottie_loop".equals(name)) {
                loop = attrs.getAttributeBooleanValue(i, false);
            }
        }
        if (fileName != null) {
            try (InputStream in = context.getAssets().open(fileName)) {
                setAnimationFromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), fileName);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to parse composition " + fileName, e);
            }
        }
    }

    /** Takes a Lottie composition: its frame rate and in/out frames give the length of one pass. */
    public void setAnimationFromJson(String json, String cacheKey) {
        // cacheKey is ignored here, while Lottie uses it to cache the parsed composition.
        try {
            JSONObject composition = new JSONObject(json);
            double frames = composition.getDouble("op") - composition.optDouble("ip", 0);
            durationMs = Math.max(1, Math.round(frames / composition.getDouble("fr") * 1000));
            animator.setDuration(durationMs);
            compositionName = composition.optString("nm");
            color = Color.TRANSPARENT;
            JSONArray layers = composition.optJSONArray("layers");
            for (int i = 0; layers != null && i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                // Only the first solid layer's colour is kept, and onDraw fills the whole view
                // with it; Lottie renders every layer frame by frame.
                if (layer.optInt("ty") == 1 && layer.has("sc")) { // a solid layer
                    color = Color.parseColor(layer.getString("sc"));
                    break;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse composition", e);
        }
        invalidate();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
    }

    public void playAnimation() {
        if (playing || durationMs == 0) {
            return;
        }
        playing = true;
        for (Animator.AnimatorListener l : new ArrayList<>(listeners)) {
            l.onAnimationStart(animator);
        }
        handler.postDelayed(passEnd, durationMs);
    }

    public void cancelAnimation() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(passEnd);
        for (Animator.AnimatorListener l : new ArrayList<>(listeners)) {
            l.onAnimationCancel(animator);
            l.onAnimationEnd(animator);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) {
            playAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(passEnd);
        playing = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(color);
    }
}
