/*
 * A text view that always reports itself as focused, so marquee scrolling, which TextView runs
 * only for a focused or selected view, keeps running without real focus. At construction it also
 * looks up TextView's hidden startStopMarquee(boolean) method by reflection.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ixdario.utils.Log;

import java.lang.reflect.Method;

public class MarqueTextView extends AppCompatTextView {
    /**
     * Holds the reflected method, or stays null when the lookup fails.
     */
    private Method startStopMarqueeMethod = null;

    public MarqueTextView(@NonNull Context context) {
        this(context, null);
    }

    public MarqueTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initMarqueeMethod();
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    private void initMarqueeMethod(){
        try {
            //通过反射形式获取textView方法
            Class<?> textView = Class.forName("android.widget.TextView");
            // getDeclaredMethod also finds non-public methods; if the lookup fails, the error is
            // logged and the field stays null.
            startStopMarqueeMethod = textView.getDeclaredMethod("startStopMarquee", boolean.class);
        } catch (NoSuchMethodException e) {
            Log.logException(e);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
