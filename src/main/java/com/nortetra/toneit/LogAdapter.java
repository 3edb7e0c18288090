/*
 * Backs a RecyclerView that shows one text row per stored string, in list order.
 * onCreateViewHolder inflates an item_log row and keeps its text view in a LogViewHolder.
 * onBindViewHolder casts the holder back and writes the string at that position into it.
 */
package com.nortetra.toneit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetra.toneit.free.R;

import java.util.ArrayList;

public class LogAdapter extends RecyclerView.Adapter {
    private ArrayList<String> lines;

    public LogAdapter() {
        lines = new ArrayList<>(256);
    }

    public LogViewHolder createLogViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
        return new LogViewHolder(v);
    }

    /**
     * Does not notify RecyclerView, so the rows on screen stay stale until a change is signalled.
     */
    public void clear() {
        lines.clear();
    }

    public void bindLine(LogViewHolder holder, int position) {
        String line = lines.get(position);
        holder.text.setText(line);
    }

    @Override
    public int getItemCount() {
        return (lines == null) ? 0 : lines.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns LogViewHolder.
        LogViewHolder lineHolder = (LogViewHolder) holder;
        bindLine(lineHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLogViewHolder(parent, viewType);
    }

    class LogViewHolder extends RecyclerView.ViewHolder {
        public TextView text = null;

        private LogViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textView);
        }
    }
}
