/*
 * Caches the views of one of three version-dialog row layouts, chosen by a type code the caller
 * passes in.
 */
package com.ixdario.meeting.ui.dialog;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.common.widget.WaveLoadingView;
import com.ixdario.meeting.R;

class VersionViewHolder extends RecyclerView.ViewHolder {

    // version item
    public RadioGroup versionTypeGroup;
    public TextView versionNameView, betaWarningView, fileLengthView, descriptionView;

    // loading progress item
    public WaveLoadingView waveLoadingView;

    // installing progress item
    public ProgressBar installProgressBar;

    /**
     * Type 0 binds the version item views, 1 the wave loading view, and any other value the
     * install progress bar. Fields for the other kinds stay null, so callers must read only the
     * fields matching the type they used.
     */
    public VersionViewHolder(@NonNull View itemView, int type) {
        super(itemView);
        if (type == 0) {
            versionTypeGroup = itemView.findViewById(R.id.rg_version_type);
            versionNameView = itemView.findViewById(R.id.tv_version_name);
            betaWarningView = itemView.findViewById(R.id.tv_beta_warning);
            fileLengthView = itemView.findViewById(R.id.tv_file_length);
            descriptionView = itemView.findViewById(R.id.tv_version_description);
        } else if (type == 1) {
            waveLoadingView = itemView.findViewById(R.id.wave_loading_view);
        } else {
            installProgressBar = itemView.findViewById(R.id.pb_installing);
        }
    }

}
