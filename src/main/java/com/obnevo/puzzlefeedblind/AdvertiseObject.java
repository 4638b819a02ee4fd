package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;

import java.util.concurrent.ConcurrentHashMap;

public class AdvertiseObject extends PageObject {
    private static final String ALL_OPS = "250XX";
    public PageObjectAdvertiseElement mSett;
    public RectF rect = new RectF();
    private AngleVector mClickPosition = new AngleVector();
    private ConcurrentHashMap<String, String> mMNumbers = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> mCodes = new ConcurrentHashMap<String, String>();
    private String mCode;
    private boolean mPageVisble = false;
    private long mPageViewCooldown;

    public AdvertiseObject(PageScreen parent, PageObjectElement element, Context context) {
        super(parent, element, false, context);
        mSett = (PageObjectAdvertiseElement) element;
        mSett.isScoreCount = false;

        try {
            if (!AuthUtil.hasTelephony()) {
                return;
            }
            if (mSett._sms_number != null && mSett._sms_number.trim().length() > 0) {
                mCode = AuthUtil.getSimOperator();
                String[] codes = mSett._sms_number.split(";");
                for (String code : codes) {
                    String[] cp = code.split(":");
                    if (!"-".equals(cp[1])) {
                        mMNumbers.put(cp[0], cp[1]);
                    }
                }
            } else {
                if (mSett._tel_number != null && mSett._tel_number.trim().length() > 0) {
                    mCode = AuthUtil.getSimOperator();
                    String[] codes = mSett._tel_number.split(";");
                    for (String code : codes) {
                        String[] cp = code.split(":");
                        if (!"-".equals(cp[1])) {
                            mMNumbers.put(cp[0], cp[1]);
                        }
                    }
                }
                // SMS codes are only needed for SMS advertising
                return;
            }
        } catch (Exception e) {
            DBUtil.postError(e);
            return;
        }
        try {
            String[] codes = mSett._sms_code.split(";");
            for (String code : codes) {
                String[] cp = code.split(":");
                mCodes.put(cp[0], cp[1].replace("%hash%", Game.getHash()).replace("%mail%", Game.getAccountName()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSett._url == null && mSett._sms_number == null && mSett._tel_number == null)
            return false;
        if (rect.contains(event.getX(), event.getY()) == false)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP && mClickPosition.distance(event.getX(), event.getY()) < 40) {
            if (mSett._url != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(mSett._url));
                Game.Instance.startActivity(i);
                Game.sendTrackEvent("Статическая Реклама", "Ссылка: " + _parent.Magazine._mi.name + (mSett.id == null ? "" : (" , " + mSett.id)), 0, "Реклама");
                return true;
            }
            if (mCode != null && mSett._sms_number != null) {
                String number = mMNumbers.get(mCode);
                if (number == null) {
                    number = mMNumbers.get(ALL_OPS);
                }
                String code = mCodes.get(mCode);
                if (code == null) {
                    code = mCodes.get(ALL_OPS);
                }
                code = code != null ? code : "";
                if (number != null) {
                    AuthUtil.sendSMS(number, code);
                }
                Game.sendTrackEvent("Статическая Реклама", "SMS: " + _parent.Magazine._mi.name + (mSett.id == null ? "" : (" , " + mSett.id)), 0, "Реклама");
                return true;
            }
            if (mCode != null && mSett._tel_number != null) {
                String number = mMNumbers.get(mCode);
                if (number == null) {
                    number = mMNumbers.get(ALL_OPS);
                }
                if (number != null) {
                    AuthUtil.dialPhone(number);
                }
                Game.sendTrackEvent("Статическая Реклама", "Телефон: " + _parent.Magazine._mi.name + (mSett.id == null ? "" : (" , " + mSett.id)), 0, "Реклама");
                return true;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mClickPosition.mX = event.getX();
            mClickPosition.mY = event.getY();
        }
        return false;
    }

    @Override
    public void renderTex(Paint mPaint, Canvas canvas, float x, float y, float width, float height, float pageScale, float cropX, float cropY) {
        if (Element.src != null && Element.src.trim().length() > 0) {
            try {
                Bitmap sb = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + Element.src);
                if (sb != null) {
                    canvas.drawBitmap(sb, new Rect(0, 0, sb.getWidth(), sb.getHeight()), new RectF(x, y, x + width, y + height), mPaint);
                    sb.recycle();
                }
            } catch (Exception e) {
            }
        }
        super.renderTex(mPaint, canvas, x, y, width, height, pageScale, cropX, cropY);
    }

    @Override
    public void step(float f) {
        if (mPageVisble == false && _parent._index == mScreenPageNumber) {
            mPageVisble = true;
            mPageViewCooldown = System.currentTimeMillis();
        } else if (mPageVisble == true && _parent._index != mScreenPageNumber) {
            try {
                mPageVisble = false;
                if (System.currentTimeMillis() - mPageViewCooldown > 3000L)
                    Game.sendTrackAdEvent("Страничная Реклама", _parent.Magazine._mi.name, mSett.id, 1);
            } catch (Exception e) {
                DBUtil.postError(e);
            }
        }
        super.step(f);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        rect.left = pageX + Element.x * pageScale;
        rect.top = pageY + Element.y * pageScale;
        rect.right = rect.left + Element.width * pageScale;
        rect.bottom = rect.top + Element.height * pageScale;
    }
}
