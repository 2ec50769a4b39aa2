/*
 * Supplies ViewPager2 with four fixed pages for the update steps and shares its versions array
 * with UpdateDialog. Page 0 offers the choice of version and page 1 shows download progress. Page
 * 2 reuses the version layout as a read-only summary, and page 3 shows the installing layout.
 * selectedIndex is set in the constructor and changed by the radio group on page 0. It decides
 * which version page 2 shows and which one the dialog acts on. The bound page-1 holder is kept so
 * the dialog's progress calls reach its wave view.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.Context;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.common.update.VersionDescription;
import com.ixdario.meeting.R;

class UpdateStepAdapter extends RecyclerView.Adapter<VersionViewHolder> {

    /**
     * Indexed by the view type from getItemViewType: 0 is the version layout, 1 is downloading and
     * 2 is installing.
     */
    private final int[] layouts = {
            R.layout.layout_new_version,
            R.layout.layout_downloading,
            R.layout.layout_installing
    };

    /**
     * The same array object the dialog filled, so entries loaded there are visible here.
     */
    private final VersionDescription[] versions;
    private Context context;
    private int selectedIndex;

    /**
     * Holder of page 1, set when that page is bound. While it is null, progress, finish and reset
     * calls do nothing.
     */
    private VersionViewHolder currentHolder;

    UpdateStepAdapter(VersionDescription[] versions) {
        this.versions = versions;
        // As on page 0, a lone beta version is the selected one.
        selectedIndex = versions[0] != null ? 0 : 1;
    }

    @NonNull
    @Override
    public VersionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new VersionViewHolder(LayoutInflater.from(context)
                .inflate(layouts[viewType], parent, false), viewType);
    }


    @Override
    public void onBindViewHolder(@NonNull VersionViewHolder holder, int position) {
        // Page 1 keeps its holder and starts the wave at 0%; page 3 has no version data to bind.
        if (position == 1) {
            currentHolder = holder;
            updateProgress(0);
            return;
        }

        if (position == 3) {
            return;
        }

        bindVersionDetails(holder, position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * For page 0 the listener is attached before check() is called. When the checked id changes,
     * the listener then fills the name, size and description through bindVersionChoice.
     */
    private void bindVersionDetails(VersionViewHolder holder, int position) {
        holder.descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        if (position == 0) {
            holder.versionTypeGroup.setOnCheckedChangeListener((group, checkedId) ->
                    onVersionChecked(holder, group, checkedId));

            if (versions[0] != null) {
                selectedIndex = 0;
                holder.versionTypeGroup.check(R.id.rb_stable_version);
                // The radio group is shown only when both versions exist; with only a stable
                // version there is nothing to choose.
                holder.versionTypeGroup.setVisibility(versions[1] == null ? View.GONE : View.VISIBLE);
                holder.betaWarningView.setVisibility(View.GONE);
            } else {
                selectedIndex = 1;
                holder.versionTypeGroup.check(R.id.rb_beta_version);
                holder.versionTypeGroup.setVisibility(View.GONE);
                holder.betaWarningView.setVisibility(View.VISIBLE);
            }
        } else {
            // Page 2 shows a fixed summary of the version that selectedIndex points to.
            holder.versionTypeGroup.setVisibility(View.GONE);
            holder.versionNameView.setText("版  本  号：" + versions[selectedIndex].versionName);
            holder.descriptionView.setText(versions[selectedIndex].description);
            holder.fileLengthView.setText(Formatter.formatFileSize(context, versions[selectedIndex].fileLength));
            holder.betaWarningView.setVisibility(selectedIndex == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void onVersionChecked(VersionViewHolder holder, RadioGroup group, int checkedId) {
        bindVersionChoice(holder, checkedId);
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    /**
     * Positions 0 to 3 map to types 0, 1, 0 and 2, so page 2 reuses the version layout of page 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 2) {
            return 0;
        }
        if (position == 3) {
            return 2;
        }
        return position;
    }

    /**
     * Animates the wave to the new value over 1000 ms and labels its center; for example, 45 shows
     * "45%".
     */
    public void updateProgress(int progress) {
        if (currentHolder != null) {
            currentHolder.waveLoadingView.setProgressAnimated(progress, 1000L);
            currentHolder.waveLoadingView.setCenterTitle(progress + "%");
        }
    }

    public void setDownloadFinished(boolean finished) {
        if (currentHolder != null) {
            currentHolder.waveLoadingView.setFinished(finished);
        }
    }

    public void resetProgress() {
        if (currentHolder != null) {
            currentHolder.waveLoadingView.reset();
        }
    }

    /**
     * Any checked id other than the stable button selects the beta. The beta warning text depends
     * on whether a stable version also exists.
     */
    private void bindVersionChoice(VersionViewHolder holder, int checkedId) {
        if (checkedId == R.id.rb_stable_version) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }
        holder.versionNameView.setText("版  本  号：" + versions[selectedIndex].versionName);
        holder.fileLengthView.setText(Formatter.formatFileSize(context, versions[selectedIndex].fileLength));
        holder.descriptionView.setText(versions[selectedIndex].description);

        if (checkedId == R.id.rb_stable_version) {
            holder.betaWarningView.setVisibility(View.GONE);
        } else {
            holder.betaWarningView.setVisibility(View.VISIBLE);
            String text;
            if (versions[0] == null) {
                text = "  (该版本为体验版本，请谨慎升级)";
            } else {
                text = "  (体验版本不稳定，请谨慎升级)";
            }
            holder.betaWarningView.setText(text);
        }
    }
}
