/*
 * Lists languages in a RecyclerView, one row per LanguageItem. Each row shows the language name,
 * plus a selected icon when the item reports that it is chosen. Rows are recycled, so each bind
 * sets the icon state for both cases.
 */
package com.soltanor.cleaner.system.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.LanguageItem;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    /**
     * Kept by reference, so item count and binding always read the caller's current list.
     */
    private List<LanguageItem> languages;

    public LanguageAdapter(List<LanguageItem> languages) {
        this.languages = languages;
    }


    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {

        holder.setData(languages.get(position));
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language_chosen, parent, false);
        return new LanguageViewHolder(v);
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        private ImageView chosenIcon;
        private TextView languageNameView;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            chosenIcon = (ImageView) itemView.findViewById(R.id.img_language_chosen);
            languageNameView = (TextView) itemView.findViewById(R.id.txt_language_name);
        }

        /**
         * Both branches set visibility, because a recycled holder that last showed a chosen row
         * would otherwise keep its icon.
         */
        public void setData(LanguageItem language) {
            if (language.getChosen()) {
                chosenIcon.setVisibility(View.VISIBLE);
                chosenIcon.setImageResource(R.drawable.ic_selective);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether
                // or not a row is chosen.
                chosenIcon.setVisibility(View.INVISIBLE);
            }
            languageNameView.setText(language.getLanguageName());
        }


    }


}
