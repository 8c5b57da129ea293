/*
 * A custom-drawn voice recording control that turns touch gestures into start, stop and cancel
 * requests on an Actions callback, while its owner drives what it shows through ready, begin,
 * finishing, idle and level. A short tap goes through performClick to toggle recording, while
 * holding for 160 ms fires start in hold mode, where releasing stops, dragging left cancels and
 * dragging up locks. Level samples fill a 48-slot ring that onDraw renders as a scrolling waveform
 * beside an animated blob around the button. The view only requests start, and the owner must call
 * begin to enter the recording state, which reads held to decide whether the session starts
 * locked.
 */
package com.fenrito.persiandictation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.Locale;

final class VoiceRecorderView extends View {
    interface Actions { void start(); void stop(); void cancel(); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Actions actions; private final float density;
    /**
     * Ring of recent amplitudes; index keeps growing and is reduced modulo the length on every
     * read and write.
     */
    private final float[] bars = new float[48];
    private final int blue = Color.rgb(56,157,211), muted = Color.rgb(130,148,161);
    /**
     * held means the 160 ms hold timer fired for this press; gestureLocked marks a lock made
     * during the current gesture so its release does not stop recording.
     */
    private boolean pressed, held, active, locked, gestureLocked, finishing, ready; private float downX, downY, slide;
    private float level, targetLevel; private int index; private long began;
    /**
     * Kept as one instance so removeCallbacks can match and drop the pending hold.
     */
    private final Runnable hold = this::startHeld;

    VoiceRecorderView(Context c, Actions a) {
        super(c); actions=a; density=getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_HARDWARE,null); setClickable(true); setFocusable(true);
        setContentDescription("شروع ضبط پیام صوتی؛ برای ضبط نگه دارید و برای قفل به بالا بکشید");
    }
    /**
     * State is rechecked because it may have changed during the delay; held is set before start so
     * a begin call made from start sees a hold session.
     */
    private void startHeld(){ if(pressed && !active && !finishing && ready){held=true; actions.start();} }
    private float dp(float v){return v*density;}

    void ready(){ready=true; finishing=false; invalidate();}
    /**
     * Unlike ready(), this leaves finishing as it was.
     */
    void ready(boolean value){ready=value; invalidate();}

    /**
     * A tap-started session (held false) is locked at once so only a second tap stops it, while a
     * hold-started one stays unlocked until swiped up.
     */
    void begin(){active=true; finishing=false; locked=!held; began=SystemClock.elapsedRealtime(); slide=0; level=0; index=0; Arrays.fill(bars,.04f); setContentDescription("توقف و نهایی‌سازی پیام صوتی"); invalidate();}
    void finishing(){active=false; finishing=true; invalidate();}
    void idle(){active=false;finishing=false;held=false;locked=false;slide=0; setContentDescription("شروع ضبط پیام صوتی؛ برای ضبط نگه دارید و برای قفل به بالا بکشید"); invalidate();}
    /**
     * Clamps to 0..1 and stores at least .05 so quiet bars stay visible, e.g. 1.4 gives 1 and .01
     * gives a .05 bar.
     */
    void level(float l){targetLevel=Math.min(1f,Math.max(0,l)); bars[index++ % bars.length]=Math.max(.05f,targetLevel); if(active)postInvalidateOnAnimation();}

    @Override protected void onDraw(Canvas canvas){
        // level eases 22% of the gap toward targetLevel each frame, so from 0 to a target of 1 it
        // reads .22, then about .39.
        super.onDraw(canvas); float w=getWidth(), h=getHeight(), button=w-dp(47), y=h-dp(48); level+=(targetLevel-level)*.22f; float seconds=(SystemClock.elapsedRealtime()-began)/1000f;
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawRoundRect(dp(6),y-dp(27),w-dp(88),y+dp(27),dp(27),dp(27),paint);
        paint.setTextAlign(Paint.Align.RIGHT); paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); paint.setTextSize(dp(15)); paint.setColor(muted);
        if(!active&&!finishing){
            paint.setColor(muted); canvas.drawText(ready?"برای صحبت لمس کن یا نگه دار…":"در حال آماده‌سازی…",w-dp(105),y+dp(5),paint);
            paint.setTextSize(dp(12)); canvas.drawText("صدا روی گوشی می‌ماند",w-dp(105),y+dp(48),paint);
        } else {
            paint.setColor(Color.rgb(224,76,83)); paint.setAlpha(active ? (int)(130+125*Math.abs(Math.sin(seconds*3))) : 190); canvas.drawCircle(dp(26),y,dp(4),paint); paint.setAlpha(255);
            paint.setTextAlign(Paint.Align.LEFT); paint.setColor(Color.rgb(53,74,91)); paint.setTextSize(dp(15));
            canvas.drawText(String.format(Locale.US,"%d:%02d",(int)seconds/60,(int)seconds%60),dp(38),y+dp(5),paint);

            // One bar every 4 dp between left and right; when count exceeds 48 the ring's samples
            // repeat across the row.
            float left=dp(87),right=w-dp(111), maxBar=dp(17); int count=Math.max(0,(int)((right-left)/dp(4)));
            paint.setStrokeWidth(dp(2)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(blue);
            // The newest sample lands at the right end; adding bars.length*100 keeps the dividend
            // positive, e.g. index 3, count 10, i 0 gives 4793 % 48 = 41.
            for(int i=0;i<count;i++){int ix=(index-count+i+bars.length*100)%bars.length; float amp=bars[ix]; float x=left+i*dp(4); canvas.drawLine(x,y-amp*maxBar,x,y+amp*maxBar,paint);}
            paint.setStrokeCap(Paint.Cap.BUTT);

            paint.setColor(Color.WHITE); canvas.drawRoundRect(button-dp(19),dp(5),button+dp(19),dp(55),dp(19),dp(19),paint);
            drawLock(canvas,button,dp(30),locked);
            paint.setColor(Color.rgb(215,73,81)); paint.setTextSize(dp(12)); paint.setTextAlign(Paint.Align.LEFT); canvas.drawText("حذف",dp(17),y+dp(48),paint);
            paint.setColor(muted); paint.setTextAlign(Paint.Align.RIGHT); paint.setTextSize(dp(12));
            // The 40 dp warning comes before the 110 dp slide that actually cancels on release.
            canvas.drawText(finishing?"در حال اصلاح جمله…":locked?"برای پایان، دکمه را بزن":slide>dp(40)?"رها کن تا حذف شود":"برای حذف به چپ بکش",w-dp(90),y+dp(48),paint);
        }
        if(active){
            for(int layer=2; layer>=0; layer--){
                // Three rings are drawn outermost first, each 5 dp wider and swelling with level,
                // with alternate layers turning opposite ways.
                path.reset(); float amp=dp(2+level*6), base=dp(32+layer*5)+dp(8)*level, speed=(layer%2==0?1.3f:-1.1f)*seconds;
                for(int i=0;i<=80;i++){
                    double a=Math.PI*2*i/80; float wave=amp*(float)(Math.sin(a*3+speed)+.35*Math.sin(a*5-speed*1.8)); float r=base+wave;
                    float px=button+(float)Math.cos(a)*r, py=y+(float)Math.sin(a)*r; if(i==0)path.moveTo(px,py); else path.lineTo(px,py);
                }
                path.close(); paint.setColor(blue); paint.setAlpha(layer==0?255:layer==1?65:30); canvas.drawPath(path,paint);
            }
            paint.setAlpha(255);
        } else {
            paint.setColor(ready?blue:Color.rgb(151,180,198)); canvas.drawCircle(button,y,dp(29),paint);
        }
        // A stop square shows when a tap will stop or finishing is underway; otherwise the mic
        // icon.
        if(active&&locked||finishing){paint.setColor(Color.WHITE); canvas.drawRoundRect(button-dp(8),y-dp(8),button+dp(8),y+dp(8),dp(2),dp(2),paint);}
        else drawMic(canvas,button,y);
        // Keeps the redraw loop going while recording or finishing.
        if(active||finishing)postInvalidateOnAnimation();
    }

    private void drawMic(Canvas c,float x,float y){paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL); c.drawRoundRect(x-dp(5),y-dp(12),x+dp(5),y+dp(4),dp(5),dp(5),paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setStrokeCap(Paint.Cap.ROUND); c.drawArc(x-dp(9),y-dp(5),x+dp(9),y+dp(9),0,180,false,paint); c.drawLine(x-dp(9),y-dp(4),x-dp(9),y,paint); c.drawLine(x+dp(9),y-dp(4),x+dp(9),y,paint); c.drawLine(x,y+dp(9),x,y+dp(13),paint); c.drawLine(x-dp(5),y+dp(13),x+dp(5),y+dp(13),paint); paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);}
    private void drawLock(Canvas c,float x,float y,boolean closed){paint.setColor(blue); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.6f)); c.drawRoundRect(x-dp(6),y-dp(1),x+dp(6),y+dp(8),dp(2),dp(2),paint); c.drawArc(x-dp(4),y-dp(8),x+dp(4),y+dp(3),closed?180:205,closed?180:140,false,paint); paint.setStyle(Paint.Style.FILL);}

    @Override public boolean onTouchEvent(MotionEvent event){
        float x=event.getX(), y=event.getY(), button=getWidth()-dp(47), top=getHeight()-dp(48);
        if(!ready||finishing)return true;
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // A touch on the lock chip at the top locks immediately without starting a press.
                if(active&&y<dp(58)&&Math.abs(x-button)<dp(35)){locked=true;gestureLocked=true;invalidate();return true;}
                if(active&&x<dp(65)&&y>top+dp(20)){actions.cancel();return true;}
                // Touches more than 65 dp from the button centre are consumed and ignored.
                if(Math.hypot(x-button,y-top)>dp(65))return true;
                // The hold timer runs only when idle; on an active session a press can only end as
                // a tap.
                pressed=true; held=false; gestureLocked=false; downX=x; downY=y; slide=0; if(!active)handler.postDelayed(hold,160); return true;
            case MotionEvent.ACTION_MOVE:
                // Only an unlocked hold session tracks leftward slide; rising more than 60 dp
                // above the down point locks it.
                if(pressed&&active&&held&&!locked){slide=Math.max(0,downX-x); if(downY-y>dp(60)){locked=true;gestureLocked=true;performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);} invalidate();} return true;
            case MotionEvent.ACTION_UP:
                // In hold mode, a slide past 110 dp cancels, otherwise release stops unless
                // locked. A tap on an active session stops unless this gesture locked it. An idle
                // press released before the timer becomes a click that starts.
                handler.removeCallbacks(hold); if(pressed){pressed=false; if(active){ if(held){ if(slide>dp(110))actions.cancel(); else if(!locked)actions.stop(); } else if(!gestureLocked)actions.stop(); } else if(!held)performClick();} held=false; return true;
            case MotionEvent.ACTION_CANCEL:
                // Only an unlocked hold session is cancelled; locked or tap sessions keep
                // recording.
                handler.removeCallbacks(hold); pressed=false; if(active&&held&&!locked)actions.cancel(); held=false; return true;
        } return true;
    }

    @Override public boolean performClick(){
        super.performClick();
        // Also reached from keyboard and accessibility clicks, so it repeats the readiness guard.
        if(!ready||finishing)return true;
        if(active)actions.stop(); else actions.start();
        return true;
    }
    /**
     * Drops a pending hold so start cannot fire after detach.
     */
    @Override protected void onDetachedFromWindow(){handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow();}
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){ super.onInitializeAccessibilityNodeInfo(info); info.setClassName(android.widget.Button.class.getName()); }
}
