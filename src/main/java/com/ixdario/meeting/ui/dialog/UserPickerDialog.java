/*
 * Lists the users from UserManager, optionally leaving out one tox ID, and tells the listener
 * about a tap or long press on a user before closing. The excluded ID and the title come through
 * the arguments bundle and are read in onCreate, before onCreateView builds the list. Full-screen
 * mode is set directly on the instance and applied when the dialog is shown. The adapter is given
 * a filtered copy of the user list, so its positions refer to that copy.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.ui.adapter.UserAdapter;
import com.ixdario.meeting.users.UserManager;

import java.util.ArrayList;
import java.util.List;

public class UserPickerDialog extends DialogFragment implements UserAdapter.OnItemClickListener, UserAdapter.OnItemLongClickListener {

    /**
     * Optional; when it is null, a tap or long press only closes the dialog.
     */
    private OnUserSelectListener listener;
    private UserAdapter<User> userAdapter;

    private boolean fullScreen = false;
    private String excludeToxId;
    private String title;

    public static UserPickerDialog newInstance(String excludeToxId, boolean fullScreen, String title) {
        UserPickerDialog dialog = new UserPickerDialog();
        dialog.fullScreen = fullScreen;

        Bundle args = new Bundle();
        args.putString("exclude", excludeToxId);
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(OnUserSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            excludeToxId = bundle.getString("exclude");
            title = bundle.getString("title");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only full-screen dialogs that have a window get the immersive handling.
        if (!fullScreen || getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        // Keep the window unfocusable until the dialog is shown
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // On show, the not-focusable flag set just above is cleared and the system bars are
        // hidden.
        getDialog().setOnShowListener(dialog -> applyFullScreen(window, dialog));
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE so the window can take key focus, then applies full-screen and
     * immersive flags that hide the status and navigation bars.
     */
    private static void applyFullScreen(Window window, DialogInterface dialog) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both calls expect a dialog with a window. The feature request must come before the
        // content is set, which is why it happens before inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View root = inflater.inflate(R.layout.dialog_choose_user, container);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        // With no title, the layout's own title text stays.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) root.findViewById(R.id.tv_title)).setText(title);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<User> users = UserManager.getInstance().getUsers();
        // Filtering a copy leaves the list held by UserManager unchanged.
        List<User> copyList = new ArrayList<>(users);
        if (!TextUtils.isEmpty(excludeToxId)) {
            for (User user : copyList) {
                if (user.toxID.equals(excludeToxId)) {
                    // Removing during the for-each works only because the loop breaks right away,
                    // and only the first user with a matching tox ID is removed.
                    copyList.remove(user);
                    break;
                }
            }
        }
        userAdapter = new UserAdapter<>(copyList, false, true);
        recyclerView.setAdapter(userAdapter);

        userAdapter.setOnItemClickListener(this);
        userAdapter.setOnItemLongClickListener(this);

        return root;
    }

    /**
     * The position refers to the filtered copy; the dialog closes whether or not a listener is
     * set.
     */
    @Override
    public void onItemClick(int position) {
        User user = userAdapter.getItem(position);
        if (listener != null) {
            listener.onUserSelected(user);
        }

        dismissAllowingStateLoss();
    }

    @Override
    public void onItemLongClick(int position) {
        // Same flow as a tap, but it reports through the long-press callback.
        User user = userAdapter.getItem(position);
        if (listener != null) {
            listener.onUserLongSelected(user);
        }

        dismissAllowingStateLoss();
    }


    /**
     * Gives tap and long press separate callbacks, each receiving the user at the clicked
     * position.
     */
    public interface OnUserSelectListener {
        void onUserSelected(User user);

        void onUserLongSelected(User user);
    }
}
