/*
 * Collects one line of text whose title, hint, starting text, length limit and allowed characters
 * come from intent extras, and returns it to the caller as the "text" extra with RESULT_OK.
 * onCreate reads the extras, picks the input filter and key listener by the "type" code, and fills
 * in the starting text. A text watcher shows the clear icon only while the field has text.
 * initViews finds the toolbar's confirm view, and initNavigation attaches onConfirmClicked to it
 * only if confirmView is already set. onConfirmClicked then checks the text against the type
 * before finishing.
 */
package com.ixdario.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.utils.MaxLengthInputFilter;
import com.ixdario.meeting.R;
import com.ixdario.utils.CommonUtils;

public class InputTextActivity extends BaseActivity {
    @BindView(R.id.text_input_layout)
    TextInputLayout mInputLayout;

    @BindView(R.id.iv_clear_input)
    ImageView mIvClear;

    private EditText editText;
    private TextView confirmView = null;
    private int inputType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Type codes handled below: 1 allows digits only, 2 allows digits and a dot on a number
        // keyboard, 4 is an IP address with digits and a dot, and 6 is a user name with its own
        // filter; 0 and any other value get only the length filter.
        inputType = intent.getIntExtra("type", 0);

        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }

        // With no "max" extra the limit is 10, and it sets both the counter's maximum and, for
        // every type but 6, the LengthFilter below.
        int maxLength = intent.getIntExtra("max", 10);
        mInputLayout.setCounterMaxLength(maxLength);

        editText = mInputLayout.getEditText();

        if (editText == null) {
            com.ixdario.utils.Log.error("InputTextActivity", "get not EditText");
            finish();
            return;
        }

        String hint = intent.getStringExtra("hint");
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        String text = intent.getStringExtra("text");


        // 6: user name input
        if (inputType == 6) {
            Log.v("UserNameFilter", "onCreate: inputType == INPUT_TYPE_NAME");
            // For names the cap comes from MaxLengthInputFilter(8), not from "max", although the
            // counter still shows the "max" value.
            editText.setFilters(new InputFilter[]{new MaxLengthInputFilter(8)});
        }


        // setFilters replaces the whole filter array, so each type ends up with exactly one
        // filter.
        if (inputType != 6) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }


        if (inputType == 1) {
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (inputType == 2) {
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (inputType == 4) {
            // Type 4 keeps the default keyboard and only limits which characters are accepted.
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        }

        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            // Filters also cut text given to setText, so the cursor goes to the end of the stored
            // text: with a 15-character text and max 10 it goes to 10, and for a name to 8.
            editText.setSelection(editText.getText().length());
        }

        // The watcher is added after setText, so the prefilled text does not trigger it and the
        // icon's first visibility comes from the layout.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mIvClear.setVisibility(View.VISIBLE);
                } else {
                    mIvClear.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected int getStatusBarColor() {
        return getColorCompat(R.color.colorPrimary);
    }

    @Override
    protected void initViews() {
        toolbar.setTitle("请输入");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.inflateMenu(R.menu.text_menu);
        // The confirm button is the tv_operator text inside the menu item's action view; it is
        // stored so initNavigation can attach the click handler.
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_item_message);
        if (menuItem != null) {
            menuItem.setTitle("确定");
            View actionView = menuItem.getActionView();
            confirmView = actionView.findViewById(R.id.tv_operator);
            confirmView.setText("确定");
        }
    }

    /**
     * Setting "" fires afterTextChanged with length 0, which hides the clear icon again.
     */
    @OnClick(R.id.iv_clear_input)
    public void onClick(View view) {
        if (editText != null) {
            editText.setText("");
        }
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();
        if (confirmView != null) {
            confirmView.setOnClickListener(this::onConfirmClicked);
        }
    }

    private void onConfirmClicked(View view) {
        // Reads the EditText again from the layout rather than relying on the field set in
        // onCreate.
        editText = mInputLayout.getEditText();
        if (editText != null) {
            // Example: type 4 accepts "" or text that CommonUtils.isIpv4 accepts; other types
            // reject only "", so a single space passes because TextUtils.isEmpty checks length
            // only.
            String text = editText.getText().toString();
            // 4: IP address input, may be left empty
            if (inputType == 4 && !(TextUtils.isEmpty(text) || CommonUtils.isIpv4(text))) {
                showToast("请输入正确的IP地址");
                return;
            } else if (inputType != 4 && TextUtils.isEmpty(text)) {
                showToast("请输入内容");
                return;
            }

            // 正确时处理
            Intent intent = new Intent();
            intent.putExtra("text", "" + text);
            // The result carries only the "text" extra; the type and other settings are not sent
            // back.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
