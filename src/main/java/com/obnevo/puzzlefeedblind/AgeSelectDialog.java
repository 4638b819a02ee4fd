/*
 * Shows a full-screen modal dialog where the user picks a sex with two buttons and an age with a
 * horizontal slider, then confirms or cancels. show() creates one shared instance lazily, attaches
 * it to the magazine UI and lays it out. hide() detaches it but keeps the instance, so choices
 * carry over to the next showing. Button taps reach itemPressed through the IPressButton callback,
 * which stores the sex on the slider and lets checkOkEnabled unlock the done button. Confirming
 * calls CoinsDialog's addCoinsForInfo, and other code reads the result through the static age()
 * and sex().
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Random;

public class AgeSelectDialog extends ScreenObject implements IPressButton{
    
    /**
     * The single instance used by all static helpers; it stays null until the first show().
     */
    public static AgeSelectDialog mInstance;
    
    private DialogButton mBtnMale, mBtnFemale, mBtnOk, mBtnCancel;
    private DialogSlider mSliderAge;
    public ArrayList<DialogButton> mButtons = new ArrayList<>();
    
    /**
     * Reads the slider's age directly through mInstance, so show() must have run at least once. It
     * returns 40 until the slider has been dragged.
     */
    public static int age(){
        return mInstance.mSliderAge.getAge();
    }

    /**
     * Returns 0 until a sex button is pressed, then 1 for male or 2 for female, as itemPressed
     * sets it.
     */
    public static int sex(){
        return mInstance.mSliderAge.getSex();
    }

    /**
     * Only hides and detaches; the instance keeps its button and slider state for the next show().
     */
    public static void hide(){
        if(mInstance != null) {
            mInstance.setVisible(false);
            mInstance.m_parent.removeObject(mInstance);
        }
    }
    
    public static void show(){
        if(mInstance == null){
            mInstance = new AgeSelectDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
            // init runs once, right after construction, so the children are created only on the
            // first show.
            mInstance.init();
        }
        mInstance.m_parent.addObject(mInstance);
        mInstance.setVisible(true);
        // Runs on every show so that the bounds follow the current surface size.
        mInstance.relayout();
    }
    
    public Context mContext;
    public AngleSurfaceView mGLSurfaceView;
    public AngleObject m_parent;
    public AgeSelectDialog(AngleSurfaceView surface, Context context, AngleObject parent) {
        super();
        mContext = context;
        mGLSurfaceView = surface;
        m_parent = parent;

        // Starts hidden; show() makes it visible after attaching it to the parent.
        setVisible(false);
    }

    /**
     * The color() calls replace the seeded random colors each constructor picks. The slider shares
     * id 3 with the done button, but it has no listener, so its id never reaches itemPressed.
     */
    private void init() {
        mBtnMale = new DialogButton(1, Game.r.getString(R.string.info_male), this, this);
        mBtnMale.color(0.4f, 0.6f, 1f);
        addObject(mBtnMale);

        mBtnFemale = new DialogButton(2, Game.r.getString(R.string.info_female), this, this);
        mBtnFemale.color(1f, 0.57f, 0.47f);
        addObject(mBtnFemale);

        mBtnOk = new DialogButton(3, Game.r.getString(R.string.done), this, this);
        mBtnOk.color(0.8f, 0.8f, 0.2f);
        addObject(mBtnOk);

        mBtnCancel = new DialogButton(4, Game.r.getString(R.string.cancel), this, this);
        mBtnCancel.color(1f, 0.3f, 0.2f);
        addObject(mBtnCancel);

        mSliderAge = new DialogSlider(3, Game.r.getString(R.string.info_age), this);
        mSliderAge.color(0.47f, 1f, 0.47f);
        addObject(mSliderAge);
    }
    
    /**
     * Centers a column 70% of the screen wide. Example with roWidth 1000 and rScaleX 1: width 700,
     * row height 150, leftBorder 150. Male sits at x 150 and female at x 535, each 315 wide with a
     * 70 gap. The slider sits at y 600. On a 1600-high screen, cancel and done sit at y 1390.
     */
    private void relayout(){
        float width = AngleSurfaceView.roWidth*0.7f;
        float height = AngleSurfaceView.rScaleX*150f;
        float leftBorder = AngleSurfaceView.roWidth/2f - width/2f;
        mBtnMale.setBounds(leftBorder, height, width*0.45f, height);
        mBtnFemale.setBounds(leftBorder + width*0.55f, height, width*0.45f, height);
        
        mSliderAge.setBounds(leftBorder, height*3f + height, width, height);
        
        mBtnCancel.setBounds(leftBorder, AngleSurfaceView.roHeight - height*1.4f, width*0.45f, height);
        mBtnOk.setBounds(leftBorder + width*0.55f, AngleSurfaceView.roHeight - height*1.4f, width*0.45f, height);
        
        // Cancel is always active. Male, female and done start disabled, drawn at half opacity,
        // until itemPressed or checkOkEnabled turns them on.
        mBtnCancel.enabled = true;
    }

    @Override
    public void added() {
        relayout();
        super.added();
    }
    
    /**
     * Both arrays are passed to G.draw while Game.mGameTexture is bound: _paint for every flat
     * fill, _shadow_v for the shadow under each button. The inner classes use them too.
     */
    public int[] _paint = {688, 23, 16, -16};
    public int[] _shadow_v = {216, 196, 2, -8};
    
    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if(!isVisible()) return;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        // Covers the whole screen in 95% black before the children draw on top.
        gl.glColor4f(0, 0, 0, 0.95f);
        G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
        
        super.draw(gl);
    }

    /**
     * A horizontal track with a draggable knob; the horizontal drag sets an age shown as a number
     * above the track.
     */
    public class DialogSlider extends ScreenObject {
        public DialogSlider(int id, String name, ScreenObject parent) {
            aText = new AngleString(Game.mainFont, name, 0, 0, 0);
            aAge = new AngleString(Game.mainDigitFont, "40", 0, 0, 0);
            _parent = parent;
            _id = id;
            // Seeding with the id makes the colors the same for each id; init then overrides them
            // through color().
            Random rnd = new Random(id);
            rr = rnd.nextFloat();
            rg = rnd.nextFloat();
            rb = rnd.nextFloat();
        }
        public ScreenObject _parent;
        public int _id;

        public float rr, rg, rb;
        public AngleString aText;
        public AngleString aAge;

        public void color(float r, float g, float b){
            rr = r;
            rg = g;
            rb = b;
        }
        
        public boolean pressed, enabled, removing;
        /**
         * -1 marks an unset position; the first draw puts the knob in the middle of its travel dw.
         */
        public float slider = -1;
        public float s_x, s_y;
        
        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            float bw = getWidth()*0.2f;
            float height = getHeight();
            float dw = getWidth() - bw;
            // The age number stays faint at 0.2 alpha until the slider has been touched.
            aAge.color(1, 1, 1, enabled ? 1 : 0.2f);
            aText.color(0.3f, 0.3f, 0.3f, 1);
            gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if(slider == -1) slider = dw/2;
            gl.glColor4f(0.97f, 0.97f, 0.97f, 1);
            // dw*(slider/dw) equals slider, so the knob's left edge sits slider pixels into the
            // track. The knob is bw wide, a fifth of the width, which leaves dw as its range of
            // travel.
            G.draw(gl, _paint, rx() + dw*(slider/dw), ry(), bw, height);
            if(pressed){
                gl.glColor4f(0.9f, 0.9f, 0.9f, 1);
                G.draw(gl, _paint, rx() + dw*(slider/dw), ry(), bw, height);
            }
            gl.glColor4f(rr, rg, rb, 1);
            // Two colored strips, each 1% of the width, mark the knob's left and right edges.
            G.draw(gl, _paint, rx() + dw*(slider/dw), ry(), getWidth()*0.01f, height);
            G.draw(gl, _paint, rx() + dw*(slider/dw) + bw - getWidth()*0.01f, ry(), getWidth()*0.01f, height);

            aText.mPosition.set(rx() + dw*(slider/dw) + bw/2f - aText.getWidth()/2f, ry() + height/2f - aText.getHeight()/2f);
            aText.draw(gl);
            
            // Centers the number horizontally and places its top about half a track height above
            // the track.
            aAge.mPosition.set(
                    rx() + getWidth()/2f - aAge.getWidth()/2f, 
                    ry() - getHeight() + getHeight()/2f - aAge.getHeight()/1.8f);
            aAge.draw(gl);
            
            doDraw = false;
            super.draw(gl);
        }
        
        public float start_slider;
        public int sex;
        public int age = 40;
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            // The drag is measured from the down position and the slider value at that moment, so
            // the knob moves by the finger's offset instead of jumping under it.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                s_y = event.getY();
                s_x = event.getX();
                start_slider = slider;
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;
                enabled = true;
                // Done can only unlock on release, because checkOkEnabled is called here and not
                // during moves.
                checkOkEnabled();
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                slider = start_slider + (event.getX() - s_x);
                slider = slider < 0 ? 0 : slider;
                float bw = getWidth()*0.2f;
                float dw = getWidth() - bw;
                // Clamps to [0, dw] so the knob never leaves the track and the age stays within
                // 5..100.
                slider = slider > dw ? dw : slider;
                // slider position maps to an age between 5 and 100
                age = (int) (5 + (slider/dw)*95);
                // Example with dw 400: slider 0 gives 5, slider 200 gives 5 + 47.5 truncated to
                // 52, and slider 400 gives 100.
                aAge.set("" + age);
                enabled = true;
            }
            return true;
        }

        public int getAge() {
            return age;
        }

        public int getSex() {
            return sex;
        }
    }

    /**
     * Only ever turns done on, once a sex is chosen and the slider has been released after a
     * touch; nothing here turns it off again.
     */
    private void checkOkEnabled(){
        if((mBtnFemale.enabled || mBtnMale.enabled) && mSliderAge.enabled){
            mBtnOk.enabled = true;
        }
    }
    
    /**
     * A flat button with a colored stripe on its left and its label inside; a tap is reported to
     * the listener with the button's id.
     */
    public class DialogButton extends ScreenObject {
        public DialogButton(int id, String name, ScreenObject parent, IPressButton listener) {
            aText = new AngleString(Game.mainFont, name, 0, 0, 0);
            _parent = parent;
            _listener = listener;
            _id = id;
            Random rnd = new Random(id);
            rr = rnd.nextFloat();
            rg = rnd.nextFloat();
            rb = rnd.nextFloat();
        }
        public ScreenObject _parent;
        public IPressButton _listener;
        public int _id;
        
        public float rr, rg, rb;
        public AngleString aText;
        
        public void color(float r, float g, float b){
            rr = r;
            rg = g;
            rb = b;
        }
        
        public boolean pressed, enabled;
        public float s_y;
        
        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            // enabled changes only the opacity; taps still reach the listener, which decides
            // whether they count.
            float a = enabled ? 1f : 0.5f;
            aText.color(0.3f, 0.3f, 0.3f, a);
            gl.glColor4f(0.97f, 0.97f, 0.97f, a);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if(pressed){
                gl.glColor4f(0.9f, 0.9f, 0.9f, a);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            gl.glColor4f(1, 1, 1, a*0.6f);
            // A shadow strip hangs just below the bottom edge, scaled by rScaleInch, and a 2-pixel
            // gray line follows it.
            G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12f*AngleSurfaceView.rScaleInch);
            gl.glColor4f(0.78f, 0.78f, 0.78f, a);
            G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
            gl.glColor4f(rr, rg, rb, a);
            G.draw(gl, _paint, rx(), ry(), getWidth()*0.02f, getHeight());

            // The label is left-aligned 35 scaled units in and centered vertically.
            aText.mPosition.set(rx() + 35 * AngleSurfaceView.rScaleX, ry() + getHeight()/2f - aText.getHeight()/2f);
            aText.draw(gl);
            
            
            doDraw = false;
            super.draw(gl);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                s_y = event.getY();
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;
                // A release counts as a tap only if the finger drifted less than 20 scaled units
                // vertically since the down event. With rScaleX 1, a 15-pixel drift fires the
                // listener, while a 25-pixel drift returns false.
                if(Math.abs(event.getY() - s_y) < AngleSurfaceView.rScaleX*20){
                    _listener.itemPressed(_id, null);
                } else {
                    return false;
                }
            }
            // Move events are reported as not consumed; down and tap-up events are reported as
            // consumed.
            return event.getAction() != MotionEvent.ACTION_MOVE;
        }
    }
    
    private float max_height;

    @Override
    public void itemPressed(int id, SButton button) {
        // None of the buttons created in init uses id 0; ids 1 to 4 are male, female, done and
        // cancel.
        if(id == 0){
            hide();
        } else if (id == 1){
            mBtnMale.enabled = true;
            mBtnFemale.enabled = false;
            checkOkEnabled();
            // 1 marks male and 2 marks female; the opposite button's enabled flag is cleared so
            // only one appears selected.
            mSliderAge.sex = 1;
        } else if (id == 2){
            mSliderAge.sex = 2;
            mBtnMale.enabled = false;
            mBtnFemale.enabled = true;
            checkOkEnabled();
        } else if (id == 3 && mBtnOk.enabled){
            hide();
            CoinsDialog.mInstance.addCoinsForInfo();
        } else if (id == 4){
            hide();
        }
        doDraw = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!super.onTouchEvent(event)){
            // max_height is private and keeps its default 0 in this class, so on a positive screen
            // height this branch is taken. An unconsumed release then closes the dialog just as
            // cancel does.
            if(max_height < AngleSurfaceView.roHeight){
                if(event.getAction() == MotionEvent.ACTION_UP){
                    hide();
                }
            } else {
                if(event.getAction() == MotionEvent.ACTION_UP){
                } else if(event.getAction() == MotionEvent.ACTION_DOWN){
                } else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    relayout();
                }
            }
        }
        // Reports every event as handled, whatever the children did.
        return true;
    }

    @Override
    public void surfaceChanged() {
        // Relays out only when shown and attached; a hidden dialog is laid out again by show().
        if(this.isVisible()){
            if(getParent() != null){
                relayout();
            }
        }
        super.surfaceChanged();
    }
    
}
