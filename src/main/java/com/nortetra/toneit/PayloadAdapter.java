/*
 * Backs a RecyclerView of PayloadItem entries, each shown as a text row that may carry a
 * copy-to-clipboard button. Items are appended with addItem or dropped with clear.
 * onCreateViewHolder inflates an item_payload row and attaches the shared click listener to its
 * copy button, and onBindViewHolder styles the row by item type. Tapping a copy button copies that
 * row's text and shows a short toast.
 */
package com.nortetra.toneit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.toneit.free.R;
import com.nortetra.toneit.model.PayloadItem;

import java.util.ArrayList;

public class PayloadAdapter extends RecyclerView.Adapter {
    
    /**
     * Adds the text to the system clipboard as a plain-text clip with a null label.
     */
    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }
    
    private ArrayList<PayloadItem> items;
    
    public PayloadAdapter() {
        items = new ArrayList<>(256);
    }
    
    public PayloadViewHolder createPayloadViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payload, parent, false);
        return new PayloadViewHolder(v);
    }
    
    public void clear() {
        items.clear();
    }
    
    /**
     * Appends only; like clear, it does not notify RecyclerView.
     */
    public void addItem(PayloadItem item) {
        items.add(item);
    }
    
    public void bindItem(PayloadViewHolder holder, int position) {
        PayloadItem item = items.get(position);
        // Type 1 rows are plain text, with no background and no copy button. Any other type gets
        // item_bg and a visible copy button whose content description holds the text to copy. Both
        // branches set both properties because a recycled holder keeps whatever its previous item
        // set.
        if (item.getType() == 1) {
            holder.parent.setBackgroundResource(0);
            holder.copyButton.setVisibility(View.GONE);
        } else {
            holder.parent.setBackgroundResource(R.drawable.item_bg);
            holder.copyButton.setVisibility(View.VISIBLE);
            holder.copyButton.setContentDescription(item.getText());
        }
        holder.text.setText(item.getText());
    }
    
    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }
    
    /**
     * One listener is shared by every holder; it reads what to copy from the tapped button's
     * content description, not from an adapter position.
     */
    View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView copyButton = (ImageView) v;
            Context c = ToneItApplication.getAppContext();
            System.out.println(copyButton.getContentDescription());
            copyToClipboard(c, copyButton.getContentDescription());
            Toast toast = Toast.makeText(c, "Text copied to clipboard", Toast.LENGTH_SHORT);
            toast.show();
        }
    };
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PayloadViewHolder itemHolder = (PayloadViewHolder) holder;
        bindItem(itemHolder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        return createPayloadViewHolder(parent, viewType);
    }
    
    class PayloadViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout parent = null;
        public TextView text = null;
        public ImageView copyButton = null;
        
        private PayloadViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.textView);
            copyButton = (ImageView) v.findViewById(R.id.imageViewCopy);
            
            // Wired once per holder when it is created, not on each bind.
            copyButton.setOnClickListener(copyClickListener);
            parent = (RelativeLayout) v.findViewById(R.id.parentHolder);
        }
    }
}
